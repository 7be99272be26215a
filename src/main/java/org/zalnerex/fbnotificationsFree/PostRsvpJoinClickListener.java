package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Sends a "join" RSVP for the shown post.
 */
final class PostRsvpJoinClickListener implements View.OnClickListener {

	PostRsvpJoinClickListener(PostLoader outer) {
		this.outer = outer;
	}

	final PostLoader outer;

	@Override
	public final void onClick(View view) {
		ViewPost.sendRsvp(outer.post, R.string.p_rsvpjoin);
	}

}
