package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.database.NetworkHelper;
import org.zalnerex.fbnotificationsFree.notification.PostComment;

/**
 * Likes a single item. When enabled is true, a confirmation dialog is shown first. With no network
 * allowed, only a toast appears.
 */
final class PostLikeClickListener implements View.OnClickListener {

	PostLikeClickListener(PostLoader outer, boolean enabled, PostComment item, ImageView iv) {
		this.outer = outer;
		this.enabled = enabled;
		this.item = item;
		this.icon = iv;
	}

	final PostLoader outer;

	private final ImageView icon;

	private final boolean enabled;

	private final PostComment item;

	@Override
	public final void onClick(View v) {
		if (!NetworkHelper.getInstance().isNetworkAllowed(outer.post.getApplicationContext())) {
			Toast.makeText(outer.post, R.string.nonet, Toast.LENGTH_SHORT).show();
		} else if (enabled) {
			// The like happens only when OK is pressed; Cancel does nothing.
			new AlertDialog.Builder(outer.post).setMessage(R.string.p_like).setPositiveButton(
					android.R.string.ok, new PostLikeConfirmListener(this, item, icon)).setNegativeButton(android.R.string.cancel, null).show();
		} else {
			ViewPost.likePost(outer.post, item, icon);
		}
	}

}
