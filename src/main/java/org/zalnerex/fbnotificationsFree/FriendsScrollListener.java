/*
 * Watches the friends list's scroll state. Returning to idle redraws the adapter once, and any
 * other state change empties pendingFriends under its lock. onScroll does nothing.
 */
package org.zalnerex.fbnotificationsFree;

import android.widget.AbsListView;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class FriendsScrollListener implements AbsListView.OnScrollListener
{
	final FriendsList list;
	
	FriendsScrollListener(FriendsList list) {
		this.list = list;
	}
	
	public final void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }
	
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// A refresh happens only on the move from a scrolling state to idle (0); lastScrollState holds the
		// previous scroll state.
		boolean refresh = list.lastScrollState != 0 && scrollState == 0;
		FileLogger.getInstance().log(FriendsList.logTag, "onScrollStateChanged: "+scrollState+" (refresh="+refresh+")", true);
		// Stored only after refresh is computed, because the comparison needs the previous state.
		list.lastScrollState = scrollState;
		if (refresh) {
			list.adapter.notifyDataSetChanged();
			// ArrayAdapter.notifyDataSetChanged turns automatic notification back on, so it is
			// switched off again right after.
			list.adapter.setNotifyOnChange(false);
		}
		else {
			synchronized (list.pendingFriends) {
				list.pendingFriends.clear();
			}
		}
	}
}
