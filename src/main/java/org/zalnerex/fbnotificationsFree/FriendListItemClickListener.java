/*
 * Handles a pick in the friend list dialog: it closes the dialog, then opens the friend view for
 * the id at the picked position.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;
import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

final class FriendListItemClickListener implements
		DialogInterface.OnClickListener {
	private final String[] ids;
	final FriendListClickListener parent;

	FriendListItemClickListener(FriendListClickListener parent, String[] idsArr) {
		this.parent = parent;
		this.ids = idsArr;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		// A failed dismiss is only logged and does not stop the friend view from opening.
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException ex) {
			FileLogger.getInstance().logException(parent.outer.post.logTag, ex);
			FileLogger.getInstance().log(parent.outer.post.logTag,
					"Error dismissing dialog...", true);
		}
		// show stream
		final SimpleNotification notification = new SimpleNotification();
		// item is the row index from setItems, so picking the second name uses ids[1]. The id goes
		// in as the sender name, as in the comment author listeners.
		notification.setSenderName(ids[item]);
		ViewPost.openNotification(parent.outer.post, notification);
	}

}
