/*
 * Toggles the RSVP box on the post screen. It first hides the comment, share and on/off boxes, so
 * at most the RSVP box of these four is open after the tap.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;
import android.widget.LinearLayout;

final class PostRsvpClickListener implements View.OnClickListener {

	PostRsvpClickListener(PostLoader outer) {
		this.outer = outer;
	}

	final PostLoader outer;

	@Override
	public final void onClick(View v) {
		final LinearLayout commentBox = (LinearLayout) outer.post.findViewById(R.id.PostCommentBox);
		commentBox.setVisibility(View.GONE);
		final LinearLayout shareBox = (LinearLayout) outer.post.findViewById(R.id.PostShareBox);
		shareBox.setVisibility(View.GONE);
		final LinearLayout onoffBox = (LinearLayout) outer.post.findViewById(R.id.PostOnOffBox);
		onoffBox.setVisibility(View.GONE);
		final LinearLayout rsvpBox = (LinearLayout) outer.post.findViewById(R.id.PostRsvpBox);
		// Only GONE counts as closed; a box left INVISIBLE would be treated as open and hidden by
		// this tap.
		if (rsvpBox.getVisibility() == View.GONE) {
			rsvpBox.setVisibility(View.VISIBLE);
		} else {
			rsvpBox.setVisibility(View.GONE);
		}
	}

}
