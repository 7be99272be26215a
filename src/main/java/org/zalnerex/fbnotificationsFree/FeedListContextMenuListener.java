/*
 * Fills the long-press menu for a feed row from a string array, but only when the pressed position
 * indexes an existing item.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

final class FeedListContextMenuListener implements View.OnCreateContextMenuListener {

	final FeedList feedList;

	FeedListContextMenuListener(FeedList feedList) {
		this.feedList = feedList;
	}

	public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		if (position >= feedList.items.size() || feedList.items.size() == 0) {
			return;
		}

		menu.setHeaderTitle(R.string.c_with);
		String[] items = feedList.getResources().getStringArray(R.array.pref_fav_entries);
		// Every entry but the last is added, its index serving as both item id and order: four
		// entries give ids 0, 1 and 2.
		for (int index = 0; index < items.length - 1; index++) {
			menu.add(0, index, index, items[index]);
		}
	}
}
