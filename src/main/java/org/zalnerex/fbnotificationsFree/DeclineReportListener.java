/*
 * Button handler for declining the report: it writes a log line through the shared FileLogger and
 * then finishes the Main activity, so the screen closes on either choice.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class DeclineReportListener implements DialogInterface.OnClickListener {
	final Main activity;
	
	DeclineReportListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		FileLogger.getInstance().log(Main.logTag, "  -- Not sending report...", true);
		
		// Close it, even if they're NOT reporting:
		this.activity.finish();
	}
}
