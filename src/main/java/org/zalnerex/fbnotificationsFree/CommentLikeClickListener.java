/*
 * Gates a comment like behind the network check and an optional dialog. The like itself, which
 * also gets the icon view, is done by ViewPost.likeComment, called either here or from
 * CommentLikeConfirmListener after OK.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;
import org.zalnerex.fbnotificationsFree.notification.PostComment;

/**
 * Likes a single comment. When confirmFirst is true, a confirmation dialog is shown first. With no network
 * allowed, only a toast appears.
 */
final class CommentLikeClickListener implements View.OnClickListener {

	CommentLikeClickListener(PostLoader outer, boolean confirmFirst, PostComment item, ImageView icon) {
		this.outer = outer;
		this.confirmFirst = confirmFirst;
		this.item = item;
		this.icon = icon;
	}

	final PostLoader outer;

	private final ImageView icon;

	private final boolean confirmFirst;

	private final PostComment item;

	@Override
	public final void onClick(View v) {
		// The network check comes first, so with no network allowed no dialog is shown, even when
		// confirmFirst is true.
		if (!NetworkHelper.getInstance().isNetworkAllowed(outer.post.getApplicationContext())) {
			Toast.makeText(outer.post, R.string.nonet, Toast.LENGTH_SHORT).show();
		} else if (confirmFirst) {
			// Cancel has a null listener, so cancelling only closes the dialog and nothing is
			// liked.
			new AlertDialog.Builder(outer.post).setMessage(R.string.p_like).setPositiveButton(
					android.R.string.ok, new CommentLikeConfirmListener(this, item, icon)).setNegativeButton(android.R.string.cancel, null).show();
		} else {
			ViewPost.likeComment(outer.post, item, icon);
		}
	}

}
