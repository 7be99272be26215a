/*
 * Retry button handler after a failed sign-in: it logs the choice and starts Authorization again
 * for a result under code 12345, with the dialog extra false, whereas ReauthCancelListener passes
 * true.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class RetryAuthListener implements DialogInterface.OnClickListener {
	final Main activity;
	
	RetryAuthListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		FileLogger.getInstance().log(Main.logTag, "  -- Let's try again, then", true);
		
		Intent i = new Intent(this.activity, Authorization.class);
		i.putExtra("dialog", false);
		this.activity.startActivityForResult(i, 12345);
	}
}
