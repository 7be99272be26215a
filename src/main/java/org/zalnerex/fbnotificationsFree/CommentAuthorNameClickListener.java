package org.zalnerex.fbnotificationsFree;

import android.view.View;

import org.zalnerex.fbnotificationsFree.notification.PostComment;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * A tap on a comment's author name: opens the friend view for the comment's sender, using the
 * sender's id as the sender name.
 */
final class CommentAuthorNameClickListener implements View.OnClickListener {

	CommentAuthorNameClickListener(PostLoader outer, PostComment item) {
		this.outer = outer;
		this.item = item;
	}

	final PostLoader outer;
	private final PostComment item;

	/**
	 * A bare SimpleNotification carries the id. No other field is set.
	 */
	@Override
	public final void onClick(View v) {
		final SimpleNotification notification = new SimpleNotification();
		// The id, not a display name, is what openNotification receives.
		notification.setSenderName(item.getSender().getId());
		// The view opens from the ViewPost this loader belongs to.
		ViewPost.openNotification(outer.post, notification);
	}

}
