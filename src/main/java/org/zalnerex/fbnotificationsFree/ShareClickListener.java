/*
 * Opens ShareDialog on click. When the feed's owner is set and is not "me", the owner id and name
 * are passed as the "friend" and "name" extras.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;

final class ShareClickListener implements View.OnClickListener {
	ShareClickListener(FeedList feedList) {
		this.feedList = feedList;
	}
	
	final FeedList feedList;

	@Override
	public final void onClick(View v) {
		Intent i = new Intent(feedList, ShareDialog.class);
		if (feedList.owner != null && !feedList.owner.equals("me")) {
			i.putExtra("friend", feedList.owner);
			i.putExtra("name", feedList.ownerName);
		}
		feedList.startActivity(i);
	}
}
