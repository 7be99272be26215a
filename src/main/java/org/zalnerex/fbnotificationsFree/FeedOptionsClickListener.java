/*
 * Forwards each click on its view to toggleControls on the owning FeedList.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;

final class FeedOptionsClickListener implements View.OnClickListener {
	FeedOptionsClickListener(FeedList feedList) {
		this.feedList = feedList;
	}
	
	final FeedList feedList;
	
	@Override
	public final void onClick(View v) {
		feedList.toggleControls();
	}
}
