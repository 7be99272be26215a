/*
 * Marks the shown post read by calling dismissPost on the activity. Like the other post actions,
 * this is gated by the network check and an optional dialog.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;

final class PostMarkReadClickListener implements View.OnClickListener {

	PostMarkReadClickListener(PostLoader outer, boolean confirmFirst) {
		this.outer = outer;
		this.confirmFirst = confirmFirst;
	}

	final PostLoader outer;

	private final boolean confirmFirst;

	@Override
	public final void onClick(View v) {
		// A post that is already read is ignored entirely: no network toast and no dialog.
		if (!outer.post.post.isRead()) {
			if (!NetworkHelper.getInstance().isNetworkAllowed(outer.post.getApplicationContext())) {
				Toast.makeText(outer.post, R.string.nonet, Toast.LENGTH_SHORT).show();
			} else if (confirmFirst) {
				new AlertDialog.Builder(outer.post).setMessage(R.string.c_read)
						.setPositiveButton(android.R.string.ok, new PostMarkReadConfirmListener(this)).setNegativeButton(android.R.string.cancel,
								null).show();
			} else {
				outer.post.dismissPost();
			}
		}
	}

}
