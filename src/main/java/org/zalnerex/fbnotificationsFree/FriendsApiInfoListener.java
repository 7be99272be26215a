/*
 * On click, shows an informational dialog over Main. Its OK button has no listener, so pressing it
 * only closes the dialog.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.View;

final class FriendsApiInfoListener implements View.OnClickListener {

	final Main activity;

	FriendsApiInfoListener(final Main activity) {
		this.activity = activity;
	}

	public void onClick(final View view) {

		new AlertDialog.Builder(activity).setTitle(R.string.friends).setMessage(R.string.api20break).setIcon(R.drawable.icon)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
