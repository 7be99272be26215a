/*
 * Turns a tap on the context image into a long click on that same view, but only while the view
 * has a parent.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;

final class NotificationContextClickListener implements View.OnClickListener {
	
	final NotificationAdapter adapter;

	NotificationContextClickListener(final NotificationAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(final View view) {
		final Object parent = view.getParent();
		if(parent != null) {
			view.performLongClick();
		}
	}

}
