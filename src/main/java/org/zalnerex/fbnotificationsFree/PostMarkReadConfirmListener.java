/*
 * Calls dismissPost after OK in the mark-read dialog. The read state is not checked again at this
 * point.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

final class PostMarkReadConfirmListener implements DialogInterface.OnClickListener {

	final PostMarkReadClickListener parent;

	PostMarkReadConfirmListener(PostMarkReadClickListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		parent.outer.post.dismissPost();
	}

}
