/*
 * Opens FeedList with the boolean extra "news" set to true, unlike the plain launch in
 * FeedClickListener.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;

final class NewsFeedClickListener implements View.OnClickListener {

	final Main activity;

	NewsFeedClickListener(final Main activity) {
		this.activity = activity;
	}

	public void onClick(final View view) {
		Intent postsIntent = new Intent(activity, FeedList.class);
		postsIntent.putExtra("news", true);
		activity.startActivity(postsIntent);
	}
}
