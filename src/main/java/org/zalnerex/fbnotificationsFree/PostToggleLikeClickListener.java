/*
 * Likes or unlikes the post through ViewPost.togglePostLike. This is gated by the network check
 * and an optional confirmation handled by PostToggleLikeConfirmListener.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;

final class PostToggleLikeClickListener implements View.OnClickListener {

	PostToggleLikeClickListener(PostLoader outer, boolean confirmFirst) {
		this.outer = outer;
		this.confirmFirst = confirmFirst;
	}

	final PostLoader outer;

	private final boolean confirmFirst;

	@Override
	public final void onClick(View v) {
		// With no network allowed only the toast appears, whether or not confirmFirst is set.
		if (!NetworkHelper.getInstance().isNetworkAllowed(outer.post.getApplicationContext())) {
			Toast.makeText(outer.post, R.string.nonet, Toast.LENGTH_SHORT).show();
		} else if (confirmFirst) {
			// The dialog text follows outer.post.liked: "unlike" when it is true, "like"
			// otherwise.
			new AlertDialog.Builder(outer.post).setMessage((outer.post.liked ? R.string.p_unlike : R.string.p_like)).setPositiveButton(
					android.R.string.ok, new PostToggleLikeConfirmListener(this)).setNegativeButton(android.R.string.cancel, null).show();
		} else {
			// Without confirmation the toggle runs at once.
			ViewPost.togglePostLike(outer.post);
		}
	}

}
