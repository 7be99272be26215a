/*
 * Opens ViewPost for the tapped friend. The friend at that position is wrapped in a
 * SimpleNotification whose sender name holds the friend's id, and it is passed as the "post"
 * extra. A null entry does nothing.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.zalnerex.fbnotificationsFree.notification.UserProfile;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

final class FriendItemClickListener implements AdapterView.OnItemClickListener
{
	final FriendsList list;
	
	FriendItemClickListener(FriendsList list) {
		this.list = list;
	}
	
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		UserProfile friend = list.friends.get(position);
		if (friend != null) {
			Intent intent = new Intent(list, ViewPost.class);
			SimpleNotification notification = new SimpleNotification();
			notification.setSenderName(friend.getId());
			intent.putExtra("post", notification);
			list.startActivity(intent);
		}
	}
}
