/*
 * Gates removal of the post behind the network check and an optional dialog. The removal itself is
 * done by ViewPost.removePost, called here or from PostHideConfirmListener.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;

/**
 * Hides the post. When confirmFirst is true, the user confirms first; with no network allowed, a toast
 * appears instead.
 */
final class PostHideClickListener implements View.OnClickListener {

	PostHideClickListener(PostLoader outer, boolean confirmFirst) {
		this.outer = outer;
		this.confirmFirst = confirmFirst;
	}

	final PostLoader outer;

	private final boolean confirmFirst;

	@Override
	public final void onClick(View v) {
		// The network check runs first, so with no network allowed no confirmation is asked for.
		if (!NetworkHelper.getInstance().isNetworkAllowed(outer.post.getApplicationContext())) {
			Toast.makeText(outer.post, R.string.nonet, Toast.LENGTH_SHORT).show();
		} else if (confirmFirst) {
			// Cancel carries no listener, so the post stays.
			new AlertDialog.Builder(outer.post).setMessage(R.string.c_hide).setPositiveButton(android.R.string.ok, new PostHideConfirmListener(this))
					.setNegativeButton(android.R.string.cancel, null).show();
		} else {
			ViewPost.removePost(outer.post);
		}
	}

}
