package org.zalnerex.fbnotificationsFree;

import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.b;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Pull-to-refresh callback for the feed list.
 */
final class FeedRefreshListener implements b {
	FeedRefreshListener(FeedList feedList) {
		this.feedList = feedList;
	}
	
	final FeedList feedList;
	
	@Override
	public final void a() {
		// During an update the pull gesture is only reset. No second fetch is started.
		if (feedList.updating) {
			((PullToRefreshListView) feedList.listView).c();
		} else {
			FileLogger.getInstance().log(FeedList.logTag, "Getting new posts:", true);
			feedList.refresh(true);
		}
	}
}
