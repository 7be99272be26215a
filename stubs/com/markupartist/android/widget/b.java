/*
 * Stand-in for the pull-to-refresh list's listener interface (OnRefreshListener, obfuscated name b),
 * part of the small replacement of PullToRefreshListView.
 */
package com.markupartist.android.widget;

public interface b {

    /** onRefresh: the user asked for a refresh by tapping the header or pulling it down. */
    void a();
}
