/*
 * Opens ShareDialog when the stored permissions include publish_stream or publish_actions.
 * Otherwise it shows a non-cancelable explanation whose OK button hands over to PostAuthListener
 * for re-authorization and whose Cancel does nothing.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

final class MainShareClickListener implements View.OnClickListener {

	final Main main;

	MainShareClickListener(final Main main) {
		this.main = main;
	}

	@Override
	public final void onClick(final View v) {
		// Either permission alone is enough.
		if (main.notificationStore.hasPermission("publish_stream") ||
				main.notificationStore.hasPermission("publish_actions")) {
			main.startActivity(new Intent(main, ShareDialog.class));
		} else {
			new AlertDialog.Builder(main)
					.setTitle(R.string.app_name)
					.setMessage(R.string.posting)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new PostAuthListener(this))
					.setNegativeButton(android.R.string.cancel, null)
					.setIcon(R.drawable.icon)
					.show();
		}
	}
}
