/*
 * Fetches one page of feed posts on a worker thread, selected by the list's owner and its news and
 * inbox flags. It then hands the result to the UI thread: to FeedLoadFailedRunnable when the fetch
 * returns null, and to FeedPostsAddRunnable otherwise.
 */
package org.zalnerex.fbnotificationsFree;

import java.util.List;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.FacebookPost;

final class FeedLoadThread extends Thread {
    final FeedList feedList;
    private final boolean refresh;

    FeedLoadThread(FeedList feedList, boolean refresh) {
        this.feedList = feedList;
        this.refresh = refresh;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        // A refresh passes a null paging link so the fetch starts from the first page; otherwise
        // the stored link continues from where the last page ended.
        List<FacebookPost> feed = FacebookApi.getInstance().getFeed(NotificationDatabase.getInstance(this.feedList).getAccessToken(), this.feedList.owner, this.feedList.showNews, this.feedList.showInbox, this.refresh ? null : this.feedList.paging);
        if (feed == null) {
            this.feedList.runOnUiThread(new FeedLoadFailedRunnable(this));
            return;
        }
        FileLogger.getInstance().log(FeedList.logTag, "Adding " + feed.size() + " new posts", true);
        FileLogger.getInstance().log(FeedList.logTag, "Rows before: " + this.feedList.items.size(), true);
        this.feedList.runOnUiThread(new FeedPostsAddRunnable(this, feed, this.refresh));
    }
}
