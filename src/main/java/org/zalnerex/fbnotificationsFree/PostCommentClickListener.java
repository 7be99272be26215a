/*
 * Reads the comment text at tap time and passes it, with the inflater and layout that
 * ViewPost.postComment needs, either straight to that method or to PostCommentConfirmListener to
 * run after the dialog.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;

/**
 * Posts the text from the field as a comment. When confirmFirst is true, the user confirms first; with
 * no network allowed, only a toast appears.
 */
final class PostCommentClickListener implements View.OnClickListener {

	PostCommentClickListener(PostLoader outer, EditText textField,
			boolean confirmFirst, LayoutInflater inflater, LinearLayout layout) {
		this.outer = outer;
		this.textField = textField;
		this.confirmFirst = confirmFirst;
		this.inflater = inflater;
		this.layout = layout;
	}

	final PostLoader outer;

	private final EditText textField;

	private final boolean confirmFirst;

	private final LayoutInflater inflater;
	private final LinearLayout layout;

	@Override
	public final void onClick(View v) {
		// Text to post
		final String postContent = textField.getText().toString();
		// The text is captured before any dialog is shown, so edits made while it is open are not
		// posted. An empty field is not rejected here.
		if (!NetworkHelper.getInstance().isNetworkAllowed(
				outer.post.getApplicationContext())) {
			Toast.makeText(outer.post, R.string.nonet, Toast.LENGTH_SHORT)
					.show();
		} else if (confirmFirst) {
			// Cancel has a null listener, so it only closes the dialog, and nothing here clears
			// the field.
			new AlertDialog.Builder(outer.post).setMessage(R.string.p_post)
					.setPositiveButton(android.R.string.ok,
							new PostCommentConfirmListener(this, inflater,
									layout, postContent))
					.setNegativeButton(android.R.string.cancel, null).show();
		} else {
			ViewPost.postComment(outer.post, inflater, layout, postContent);
		}
	}

}
