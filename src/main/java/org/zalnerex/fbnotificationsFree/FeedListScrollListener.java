/*
 * Handles scrolling of the feed list through the fields of the shared FeedList. It holds back
 * adapter refreshes and drops queued image work while the list moves. It also records the current
 * page and starts a next-page load when the bottom row shows. The loaded flag lets that load fire
 * once per arrival at the bottom.
 */
package org.zalnerex.fbnotificationsFree;

import android.widget.AbsListView;

import com.markupartist.android.widget.PullToRefreshListView;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class FeedListScrollListener implements AbsListView.OnScrollListener {

	final FeedList feedList;

	FeedListScrollListener(FeedList feedList) {
		this.feedList = feedList;
	}

	public final void onScrollStateChanged(AbsListView view, int newScrollState) {

		// State 0 is idle, so this is true only on the change from moving to stopped.
		boolean refresh = feedList.lastScrollState != 0 && newScrollState == 0;
		FileLogger.getInstance().log(FeedList.logTag, "onScrollStateChanged: " + newScrollState + " (refresh=" + refresh + ")", true);
		feedList.lastScrollState = newScrollState;

		if (refresh) {
			feedList.adapter.notifyDataSetChanged();
			// The flush comes first, and change notification is then turned off again for edits
			// made afterwards.
			feedList.adapter.setNotifyOnChange(false);
		}
		else {
			// Clearing happens under the senderPicQueue lock, which also guards appIconQueue and thumbQueue.
			synchronized (feedList.senderPicQueue) {
				feedList.senderPicQueue.clear();
				feedList.appIconQueue.clear();
				feedList.thumbQueue.clear();
			}
		}
	}

	public final void onScroll(AbsListView view, int first, int visible, int total) {
		// The first visible index serves as the page number and is kept at 1 or above.
		feedList.page = first;
		if (feedList.page <= 0) {
			feedList.page = 1;
		}

		// True when the last row is visible: first 20 plus 5 visible equals total 25.
		if (first + visible == total) {
			if (feedList.loaded && !feedList.updating) {
				feedList.loaded = false;
				FileLogger.getInstance().log(FeedList.logTag, "Download next page of updates");
				// A null (or "stop") paging cursor with more than one item means no further page exists.
				if ((feedList.paging == null || feedList.paging.equals("stop")) && feedList.items.size() > 1) {
					FileLogger.getInstance().log(FeedList.logTag, "Nothing more to load...", true);
				}
				else {
					FileLogger.getInstance().log(FeedList.logTag, "Load more: " + feedList.paging, true);

					((PullToRefreshListView) feedList.listView).prepareForRefresh();
					feedList.refresh(false);
				}
			}
		}
		else {
			// Moving away from the bottom lets the next-page load fire again.
			feedList.loaded = true;
		}
	}
}
