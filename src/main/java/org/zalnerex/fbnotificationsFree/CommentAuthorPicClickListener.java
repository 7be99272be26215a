package org.zalnerex.fbnotificationsFree;

import android.view.View;

import org.zalnerex.fbnotificationsFree.notification.PostComment;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * A tap on a comment's author picture: like CommentAuthorNameClickListener, opens the friend view
 * for the sender's id.
 */
final class CommentAuthorPicClickListener implements View.OnClickListener {

	CommentAuthorPicClickListener(PostLoader outer, PostComment item) {
		this.outer = outer;
		this.item = item;
	}

	final PostLoader outer;

	private final PostComment item;

	/**
	 * Picture and name taps behave alike. Keep this in step with CommentAuthorNameClickListener.
	 */
	@Override
	public final void onClick(View v) {
		final SimpleNotification notification = new SimpleNotification();
		// The sender's id is passed as the sender name.
		notification.setSenderName(item.getSender().getId());
		ViewPost.openNotification(outer.post, notification);
	}

}
