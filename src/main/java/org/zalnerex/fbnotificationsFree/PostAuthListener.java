/*
 * OK answer to Main's share prompt: clears cookies, sets Main's shareAfterAuth flag, and starts
 * Authorization for a result with request code 12345 and the "dialog" extra set.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;

final class PostAuthListener implements DialogInterface.OnClickListener {

	final MainShareClickListener shareClick;

	PostAuthListener(final MainShareClickListener shareClick) {
		this.shareClick = shareClick;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		shareClick.main.clearCookies();
		shareClick.main.shareAfterAuth = true;
		final Intent intent = new Intent(shareClick.main, Authorization.class);
		intent.putExtra("dialog", true);
		shareClick.main.startActivityForResult(intent, 12345);
	}
}
