/*
 * When the report dialog is dismissed without a button, this logs the cancellation and finishes
 * Main, the same as CancelReportClickListener.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class CancelReportCancelListener implements DialogInterface.OnCancelListener {

	final Main activity;

	CancelReportCancelListener(final Main activity) {
		this.activity = activity;
	}

	public final void onCancel(final DialogInterface dialog) {
		FileLogger.getInstance().log(Main.logTag, "  -- Cancelled the report", true);
		activity.finish();
	}
}
