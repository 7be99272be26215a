/*
 * Merges a fetched page of posts into the feed list on the UI thread. Unparsed posts carry the
 * next-page link, and parsed ones are real posts. A paged load inserts posts just before the last
 * row of items. A refresh inserts unseen posts at the top in fetch order and skips any whose
 * action link is already present. Afterwards it notifies the adapter and ends the loading and
 * refresh indicators, and a paged load then scrolls to the stored page position.
 */
package org.zalnerex.fbnotificationsFree;

import com.markupartist.android.widget.PullToRefreshListView;

import java.util.Iterator;
import java.util.List;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notification.FacebookPost;

final class FeedPostsAddRunnable implements Runnable {
    final FeedLoadThread loader;
    private final List<FacebookPost> posts;
    private final boolean refresh;

    FeedPostsAddRunnable(FeedLoadThread loader, List posts, boolean refresh) {
        this.loader = loader;
        this.posts = posts;
        this.refresh = refresh;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Next slot for refreshed posts. It grows by one per insert, so a refreshed page keeps its
        // own order at the top.
        int insertAt = 0;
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
                        // A later unparsed post overwrites an earlier one, so the last next-page
                        // link in the page wins.
                        this.loader.feedList.paging = facebookPost.getLink();
                        // Hide the access token before logging the paging URL
                        String loggedPaging = this.loader.feedList.paging;
                        if (loggedPaging != null) {
                            int tokenStart = this.loader.feedList.paging.indexOf("access_token");
                            if (tokenStart >= 0) {
                                int tokenEnd = this.loader.feedList.paging.indexOf("&", tokenStart);
                                if (tokenEnd >= 0) {
                                    loggedPaging = loggedPaging.replace(loggedPaging.substring(tokenStart, tokenEnd), "access_token=...");
                                } else {
                                    loggedPaging = loggedPaging.substring(0, tokenStart) + "access_token=...";
                                }
                            }
                        }
                        FileLogger.getInstance().log(FeedList.logTag, "Next: " + loggedPaging, true);
                    }
                } else if (!this.refresh) {
                    // Inserting at size() - 1 keeps the current last row at the end, so items must
                    // hold at least one row. For example, [A, B, more] plus C gives [A, B, C,
                    // more].
                    this.loader.feedList.items.add(this.loader.feedList.items.size() - 1, facebookPost);
                } else {
                    boolean isNew = true;
                    Iterator it = this.loader.feedList.items.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            FacebookPost existing = (FacebookPost) it.next();
                            // Posts match only when both action links are non-null and equal, so a
                            // post without an action link is always treated as new.
                            if (existing.getActionLink() != null && facebookPost.getActionLink() != null && existing.getActionLink().equals(facebookPost.getActionLink())) {
                                FileLogger.getInstance().log(FeedList.logTag, "Already have this post, skipping...", true);
                                isNew = false;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (isNew) {
                        FileLogger.getInstance().log(FeedList.logTag, "New post, inserting...", true);
                        // For example, items [A, B, more] and a refresh page [C, D, A] give [C, D,
                        // A, B, more]: C goes to 0, D to 1, and A is skipped.
                        this.loader.feedList.items.add(insertAt, facebookPost);
                        insertAt++;
                    }
                }
            }
        }
        FileLogger.getInstance().log(FeedList.logTag, "Rows After: " + this.loader.feedList.items.size(), true);
        // items was changed directly rather than through the adapter, so the adapter is notified
        // once here, after all inserts.
        this.loader.feedList.adapter.notifyDataSetChanged();
        this.loader.feedList.adapter.setNotifyOnChange(false);
        FeedList.hideLoading(this.loader.feedList);
        ((PullToRefreshListView) this.loader.feedList.listView).onRefreshComplete();
        if (!this.refresh) {
            // Only a paged load moves the selection; a refresh leaves the scroll as it was, with
            // the new rows above.
            this.loader.feedList.listView.setSelection(this.loader.feedList.page);
        }
    }
}
