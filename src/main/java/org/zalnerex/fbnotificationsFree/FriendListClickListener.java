/*
 * Shows a dialog of friend names and, through FriendListItemClickListener, opens the friend view
 * for the one picked.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.view.View;

import java.util.Vector;

final class FriendListClickListener implements View.OnClickListener {

	FriendListClickListener(PostLoader outer, Vector names, Vector ids) {
		this.outer = outer;
		this.names = names;
		this.ids = ids;
	}

	final PostLoader outer;
	private final Vector names;
	private final Vector ids;

	@Override
	public final void onClick(View v) {
		// names and ids are parallel: the position tapped in namesArr indexes idsArr. Both vectors
		// must hold Strings of the same count and order.
		final String[] namesArr = new String[names.size()];
		names.toArray(namesArr);
		final String[] idsArr = new String[ids.size()];
		ids.toArray(idsArr);
		new AlertDialog.Builder(outer.post)
				.setTitle(R.string.friend_view)
				.setItems(namesArr, new FriendListItemClickListener(this, idsArr))
				.setPositiveButton(android.R.string.cancel, null).show();
	}

}
