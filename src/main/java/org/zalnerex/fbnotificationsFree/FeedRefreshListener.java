/*
 * Handles pull-to-refresh on the feed. While FeedList is already updating it only ends the pull
 * gesture with onRefreshComplete; otherwise it logs and calls refresh(true).
 */
package org.zalnerex.fbnotificationsFree;

import com.markupartist.android.widget.PullToRefreshListView;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class FeedRefreshListener implements PullToRefreshListView.OnRefreshListener {
	FeedRefreshListener(FeedList feedList) {
		this.feedList = feedList;
	}
	
	final FeedList feedList;
	
	@Override
	public final void onRefresh() {
		if (feedList.updating) {
			((PullToRefreshListView) feedList.listView).onRefreshComplete();
		} else {
			FileLogger.getInstance().log(FeedList.logTag, "Getting new posts:", true);
			feedList.refresh(true);
		}
	}
}
