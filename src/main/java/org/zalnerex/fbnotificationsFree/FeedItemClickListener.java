/*
 * Handles taps on feed rows. A parsed post opens in ViewPost, carried in the intent. An unparsed
 * post acts as the load-more row: tapping it starts a load of the next page unless paging shows
 * there is nothing more.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.markupartist.android.widget.PullToRefreshListView;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookPost;

final class FeedItemClickListener implements AdapterView.OnItemClickListener {
    final FeedList feedList;

    FeedItemClickListener(FeedList feedList) {
        this.feedList = feedList;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions run one ahead of the items index, so position 1 maps to items[0].
        FacebookPost facebookPost = (FacebookPost) feedList.items.get(position - 1);
        if (facebookPost != null) {
            if (!facebookPost.isParsed()) {
                // No paging link (or "stop") with rows present means the end was reached.
                if ((this.feedList.paging == null || this.feedList.paging.equals("stop")) && this.feedList.items.size() > 1) {
                    FileLogger.getInstance().log(FeedList.logTag, "Nothing more to load...", true);
                    return;
                }
                // Hide the access token before logging the paging URL
                String loggedPaging = this.feedList.paging;
                if (loggedPaging != null) {
                    int tokenStart = this.feedList.paging.indexOf("access_token");
                    if (tokenStart >= 0) {
                        int tokenEnd = this.feedList.paging.indexOf("&", tokenStart);
                        if (tokenEnd >= 0) {
                            // For example, "...?access_token=XYZ&limit=25" becomes
                            // "...?access_token=...&limit=25". With no "&" after the token,
                            // everything from the token on is cut and the marker appended.
                            loggedPaging = loggedPaging.replace(loggedPaging.substring(tokenStart, tokenEnd), "access_token=...");
                        } else {
                            loggedPaging = loggedPaging.substring(0, tokenStart) + "access_token=...";
                        }
                    }
                }
                FileLogger.getInstance().log(FeedList.logTag, "Load more: " + loggedPaging, true);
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
