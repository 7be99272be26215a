/*
 * The report dialog's cancel button logs the cancellation and finishes Main, matching what
 * CancelReportCancelListener does when the dialog is cancelled.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class CancelReportClickListener implements DialogInterface.OnClickListener {

	final Main activity;

	CancelReportClickListener(final Main activity) {
		this.activity = activity;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		FileLogger.getInstance().log(Main.logTag, "  -- Cancelled the report", true);
		activity.finish();
	}
}
