/*
 * Runs the comment like after the user presses OK in the dialog built by CommentLikeClickListener.
 * The activity comes from the parent's outer.post, while item and icon were captured when the
 * dialog was built.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.widget.ImageView;

import org.zalnerex.fbnotificationsFree.notification.PostComment;

final class CommentLikeConfirmListener implements DialogInterface.OnClickListener {

	CommentLikeConfirmListener(CommentLikeClickListener parent, PostComment item, ImageView icon) {
		this.parent = parent;
		this.item = item;
		this.icon = icon;
	}

	final CommentLikeClickListener parent;
	private final ImageView icon;
	private final PostComment item;

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		ViewPost.likeComment(parent.outer.post, item, icon);
	}

}
