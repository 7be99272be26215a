/*
 * Posts the comment once the user presses OK, using the text, inflater and layout captured when
 * PostCommentClickListener built the dialog.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

final class PostCommentConfirmListener implements DialogInterface.OnClickListener {
	final PostCommentClickListener parent;

	PostCommentConfirmListener(PostCommentClickListener parent, LayoutInflater inflater, LinearLayout layout, String postContent) {
		this.parent = parent;
		this.inflater = inflater;
		this.layout = layout;
		this.postContent = postContent;
	}

	private final LayoutInflater inflater;
	private final LinearLayout layout;
	private final String postContent;

	/**
	 * The activity is read from parent.outer.post at click time, while the text is the copy taken
	 * before the dialog opened.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		ViewPost.postComment(parent.outer.post, inflater, layout, postContent);
	}

}
