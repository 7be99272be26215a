package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.markupartist.android.widget.PullToRefreshListView;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookPost;

/**
 * Position is offset by one for the list header; an unparsed entry is the load-more row.
 */
final class FeedItemClickListener implements AdapterView.OnItemClickListener {
    final FeedList feedList;

    FeedItemClickListener(FeedList feedList) {
        this.feedList = feedList;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        FacebookPost facebookPost = (FacebookPost) feedList.items.get(i - 1);
        if (facebookPost != null) {
            if (!facebookPost.isParsed()) {
                // No paging link (or "stop") with rows present means the end was reached.
                if ((this.feedList.paging == null || this.feedList.paging.equals("stop")) && this.feedList.items.size() > 1) {
                    FileLogger.getInstance().log(FeedList.logTag, "Nothing more to load...", true);
                    return;
                }
                // Hide the access token before logging the paging URL
                String str = this.feedList.paging;
                if (str != null) {
                    // Example: "a?access_token=X&b=1" logs as "a?access_token=...&b=1".
                    int indexOf = this.feedList.paging.indexOf("access_token");
                    if (indexOf >= 0) {
                        int indexOf2 = this.feedList.paging.indexOf("&", indexOf);
                        if (indexOf2 >= 0) {
                            str = str.replace(str.substring(indexOf, indexOf2), "access_token=...");
                        } else {
                            str = String.valueOf(str.substring(0, indexOf)) + "access_token=...";
                        }
                    }
                }
                FileLogger.getInstance().log(FeedList.logTag, "Load more: " + str, true);
                ((PullToRefreshListView) this.feedList.listView).prepareForRefresh();
                this.feedList.refresh(false);
                return;
            }
            FileLogger.getInstance().log(FeedList.logTag, "Opening post", true);
            Intent intent = new Intent(this.feedList, ViewPost.class);
            intent.putExtra("havepost", true);
            intent.putExtra("post", facebookPost);
            this.feedList.startActivity(intent);
        }
    }
}
