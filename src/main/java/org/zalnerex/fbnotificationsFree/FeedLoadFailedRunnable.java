/*
 * Cleans up on the UI thread after a failed feed load. It ends the pull-to-refresh state, hides
 * the loading indicator, redraws the list and shows an error toast.
 */
package org.zalnerex.fbnotificationsFree;

import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;

final class FeedLoadFailedRunnable implements Runnable {
    final FeedLoadThread loader;

    FeedLoadFailedRunnable(FeedLoadThread loader) {
        this.loader = loader;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ((PullToRefreshListView) this.loader.feedList.listView).onRefreshComplete();
        FeedList.hideLoading(this.loader.feedList);
        this.loader.feedList.adapter.notifyDataSetChanged();
        this.loader.feedList.adapter.setNotifyOnChange(false);
        Toast.makeText(this.loader.feedList, R.string.errorposts, Toast.LENGTH_SHORT).show();
        // With no paging link set, the screen is closed instead of being left on the error.
        if (this.loader.feedList.paging == null) {
            this.loader.feedList.finish();
        }
    }
}
