/*
 * Rebuilds Main's four notification lists from the local notification store. It clears them, puts
 * each stored item into the list for its type, redraws every adapter and updates the counts. It
 * changes lists that back on-screen adapters, so it belongs on the UI thread.
 */
package org.zalnerex.fbnotificationsFree;

import java.util.ArrayList;

import org.zalnerex.fbnotificationsFree.notifications.EventNotification;
import org.zalnerex.fbnotificationsFree.notifications.FriendRequestNotification;
import org.zalnerex.fbnotificationsFree.notifications.GeneralNotification;
import org.zalnerex.fbnotificationsFree.notifications.InboxMessageNotification;
import org.zalnerex.fbnotificationsFree.notifications.BaseNotification;

final class RefreshListsRunnable implements Runnable {
	final Main activity;
	
	RefreshListsRunnable(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Clear all:
		this.activity.notsItems.clear();
		// The lists are cleared before loading, so items removed from the store also leave the
		// screen.
		this.activity.friendsItems.clear();
		this.activity.eventsItems.clear();
		this.activity.inboxItems.clear();
		
		// Load from file:
		ArrayList<BaseNotification> localItems = this.activity.notificationStore.loadAllItems();
		// A null or empty load leaves all four lists empty, and the adapters below still redraw,
		// now blank.
		if(!(localItems == null || localItems.isEmpty())) {
			for(BaseNotification localItem : localItems) {
				// The first matching instanceof decides the list; an item of none of these four
				// types is dropped.
				if(localItem instanceof GeneralNotification)
					this.activity.notsItems.add(localItem);
				else if(localItem instanceof FriendRequestNotification)
					this.activity.friendsItems.add(localItem);
				else if(localItem instanceof EventNotification)
					this.activity.eventsItems.add(localItem);
				else if(localItem instanceof InboxMessageNotification)
					this.activity.inboxItems.add(localItem);
			}
		}
		
		// Notify all:
		this.activity.notsAdapter.notifyDataSetChanged();
		// Each adapter is notified once, after all lists are filled; automatic notify is then
		// turned off again, as in OpenWithListener.
		this.activity.notsAdapter.setNotifyOnChange(false);
		this.activity.friendsAdapter.notifyDataSetChanged();
		this.activity.friendsAdapter.setNotifyOnChange(false);
		this.activity.eventsAdapter.notifyDataSetChanged();
		this.activity.eventsAdapter.setNotifyOnChange(false);
		this.activity.inboxAdapter.notifyDataSetChanged();
		this.activity.inboxAdapter.setNotifyOnChange(false);
		
		// Update tab text & custom counter:
		this.activity.updateCounts();
	}
}
