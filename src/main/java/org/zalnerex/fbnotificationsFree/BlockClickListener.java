/*
 * Handles a tap on a row's block icon by calling the feed's showGetFullDialog with the c_block
 * string.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;

final class BlockClickListener implements View.OnClickListener
{
	final FeedAdapter adapter;
	
	BlockClickListener(FeedAdapter adapter) {
		this.adapter = adapter;
	}
	
	public final void onClick(View v)
	{
		adapter.feed.showGetFullDialog(R.string.c_block);
	}
}
