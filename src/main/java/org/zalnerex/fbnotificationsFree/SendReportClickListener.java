/*
 * Handles the send button of a bug-report dialog. A real message is mailed through a share chooser
 * with the report file attached, and Main then finishes. Otherwise the user is prompted again for
 * the same file.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class SendReportClickListener implements DialogInterface.OnClickListener {

	final Main activity;
	private final EditText messageField;
	private final File reportFile;

	SendReportClickListener(final Main activity, final EditText messageField, final File reportFile) {
		this.activity = activity;

		this.messageField = messageField;
		this.reportFile = reportFile;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		final String message = messageField.getText().toString();
		// An empty message, or one still equal to the hint text, counts as no message.
		if (message != null && !message.equals("") && !message.equals(activity.getString(R.string.reporthint))) {
			FileLogger.getInstance().log(Main.logTag, "  -- Sending the report, then", true);
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "reports@app-support.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.reportsubject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			// The report goes along as a file URI, so the receiving app must be able to read that
			// path.
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(reportFile));

			activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.reportsend)));

			// Main finishes right after the chooser starts, whether or not the mail is actually
			// sent.
			activity.finish();
		} else {
			Toast.makeText(activity, R.string.reporthint, Toast.LENGTH_LONG).show();
			// The dialog is rebuilt through Main.sendReport with the same file, so the report is
			// neither lost nor regenerated.
			activity.sendReport(reportFile);
		}

	}
}
