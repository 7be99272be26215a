/*
 * Starts the FeedList activity from Main with the boolean extra "inbox" set to true.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;

final class InboxClickListener implements View.OnClickListener {

	final Main main;

	InboxClickListener(final Main main) {
		this.main = main;
	}

	@Override
	public final void onClick(final View v) {
		final Intent intent = new Intent(main, FeedList.class);
		intent.putExtra("inbox", true);
		main.startActivity(intent);
	}
}
