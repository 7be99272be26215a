/*
 * Reacts to a tap on a post's comment icon, reaching the post screen through outer.post. For a
 * SimpleNotification it opens ShareDialog with the sender name as the "friend" extra. For any
 * other kind it hides the RSVP, share and on/off boxes and toggles the comment box, showing the
 * p_unsupported toast when the box opens for an InboxMessageNotification.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

final class CommentIconClickListener implements View.OnClickListener {

	CommentIconClickListener(PostLoader outer) {
		this.outer = outer;
	}

	final PostLoader outer;

	@Override
	public final void onClick(View v) {
		if (outer.post.post instanceof SimpleNotification) {
			final Intent intent = new Intent(outer.post, ShareDialog.class);
			intent.putExtra("friend", outer.post.post.getSenderName());
			outer.post.startActivity(intent);
		} else {
			// The other three boxes are hidden first, so after this tap at most one of the four
			// boxes, the comment box, can be showing.
			final LinearLayout rsvpBox = (LinearLayout) outer.post
					.findViewById(R.id.PostRsvpBox);
			rsvpBox.setVisibility(View.GONE);
			final LinearLayout shareBox = (LinearLayout) outer.post
					.findViewById(R.id.PostShareBox);
			shareBox.setVisibility(View.GONE);
			final LinearLayout onoffBox = (LinearLayout) outer.post
					.findViewById(R.id.PostOnOffBox);
			onoffBox.setVisibility(View.GONE);
			final LinearLayout commentBox = (LinearLayout) outer.post
					.findViewById(R.id.PostCommentBox);
			// The toast appears only when the box is being opened, not when a second tap closes it
			// again.
			if (commentBox.getVisibility() == View.GONE) {
				commentBox.setVisibility(View.VISIBLE);
				if (outer.post.post instanceof InboxMessageNotification) {
					Toast.makeText(outer.post, R.string.p_unsupported,
							Toast.LENGTH_LONG).show();
				}
			} else {
				commentBox.setVisibility(View.GONE);
			}
		}
	}

}
