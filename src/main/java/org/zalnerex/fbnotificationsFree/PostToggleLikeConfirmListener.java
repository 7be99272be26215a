package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

/**
 * Runs the post like toggle after OK in the dialog, reaching the activity through
 * parent.outer.post.
 */
final class PostToggleLikeConfirmListener implements DialogInterface.OnClickListener {

	final PostToggleLikeClickListener parent;

	PostToggleLikeConfirmListener(PostToggleLikeClickListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		ViewPost.togglePostLike(parent.outer.post);
	}

}
