package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * The "join" RSVP button: like Maybe and Decline, it shows the get-full prompt.
 */
final class PostRsvpJoinClickListener implements View.OnClickListener {

	PostRsvpJoinClickListener(PostLoader outer) {
		this.outer = outer;
	}

	final PostLoader outer;

	@Override
	public final void onClick(View view) {
		ViewPost.showGetFullDialog(outer.post, R.string.p_rsvpjoin);
	}

}
