/*
 * Opens FeedList from Main with a plain intent; NewsFeedClickListener opens the same screen with
 * the news extra.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;

final class FeedClickListener implements View.OnClickListener {

	final Main activity;

	FeedClickListener(final Main activity) {
		this.activity = activity;
	}

	public void onClick(final View view) {
		activity.startActivity(new Intent(activity, FeedList.class));
	}
}
