/*
 * Turns a tap on a row's context icon into a long click on that icon, skipped when it has no
 * parent.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;

final class ContextClickListener implements View.OnClickListener
{
	final FeedAdapter adapter;
	
	ContextClickListener(FeedAdapter adapter) {
		this.adapter = adapter;
	}
	
	public final void onClick(View v)
	{
        	if (v.getParent() != null) {
        		v.performLongClick();
        	}
	}
}
