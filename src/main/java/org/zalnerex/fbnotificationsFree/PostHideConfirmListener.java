/*
 * Removes the post after OK in the hide dialog, reaching the activity through parent.outer.post.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

final class PostHideConfirmListener implements DialogInterface.OnClickListener {

	final PostHideClickListener parent;

	PostHideConfirmListener(PostHideClickListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		ViewPost.removePost(parent.outer.post);
	}

}
