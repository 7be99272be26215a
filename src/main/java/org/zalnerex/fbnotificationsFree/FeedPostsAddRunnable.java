package org.zalnerex.fbnotificationsFree;

import com.markupartist.android.widget.PullToRefreshListView;

import java.util.Iterator;
import java.util.List;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookPost;

/**
 * Unparsed entries carry the next paging link; paged posts go just before the trailing load-more
 * row, refreshed posts go at the top.
 */
final class FeedPostsAddRunnable implements Runnable {
    final FeedLoadThread loader;
    private final List<FacebookPost> posts;
    private final boolean refresh;

    FeedPostsAddRunnable(FeedLoadThread feedLoadThread, List list, boolean z) {
        this.loader = feedLoadThread;
        this.posts = list;
        this.refresh = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = 0;
        // The menu's reload voids paging, so its first page sets it again like a paged load.
        boolean paged = !this.refresh || this.loader.feedList.paging == null;
        // A page without a next link is the last one: "stop" hides the load-more row.
        if (paged) {
            this.loader.feedList.paging = "stop";
        }
        for (FacebookPost facebookPost : this.posts) {
            if (facebookPost != null) {
                if (!facebookPost.isParsed()) {
                    if (paged) {
                        this.loader.feedList.paging = facebookPost.getLink();
                        // Hide the access token before logging the paging URL
                        String str = this.loader.feedList.paging;
                        if (str != null) {
                            int indexOf = this.loader.feedList.paging.indexOf("access_token");
                            if (indexOf >= 0) {
                                int indexOf2 = this.loader.feedList.paging.indexOf("&", indexOf);
                                if (indexOf2 >= 0) {
                                    str = str.replace(str.substring(indexOf, indexOf2), "access_token=...");
                                } else {
                                    str = String.valueOf(str.substring(0, indexOf)) + "access_token=...";
                                }
                            }
                        }
                        FileLogger.getInstance().log(FeedList.logTag, "Next: " + str, true);
                    }
                } else if (!this.refresh) {
                    // The last row is assumed to be the load-more entry, so the list must not be
                    // empty here.
                    this.loader.feedList.items.add(this.loader.feedList.items.size() - 1, facebookPost);
                } else {
                    boolean z = true;
                    Iterator it = this.loader.feedList.items.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            FacebookPost existing = (FacebookPost) it.next();
                            // Duplicates are detected by action link; posts without one are always
                            // inserted.
                            if (existing.getActionLink() != null && facebookPost.getActionLink() != null && existing.getActionLink().equals(facebookPost.getActionLink())) {
                                FileLogger.getInstance().log(FeedList.logTag, "Already have this post, skipping...", true);
                                z = false;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (z) {
                        FileLogger.getInstance().log(FeedList.logTag, "New post, inserting...", true);
                        // The counter keeps refreshed posts in their fetched order at the head of
                        // the list.
                        this.loader.feedList.items.add(i, facebookPost);
                        i++;
                    }
                }
            }
        }
        FileLogger.getInstance().log(FeedList.logTag, "Rows After: " + this.loader.feedList.items.size(), true);
        this.loader.feedList.adapter.notifyDataSetChanged();
        this.loader.feedList.adapter.setNotifyOnChange(false);
        FeedList.hideLoading(this.loader.feedList);
        ((PullToRefreshListView) this.loader.feedList.listView).onRefreshComplete();
        if (!this.refresh) {
            // After paging the view scrolls to the saved page position.
            this.loader.feedList.listView.setSelection(this.loader.feedList.page);
        }
    }
}
