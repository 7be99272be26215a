/*
 * Handles the send button of the report dialog. Empty text, or text equal to the hint string,
 * shows the hint as a toast and reopens the dialog. Otherwise the log is exported to external
 * storage and attached to an email intent with the report as its body, offered through a chooser.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class ReportSendListener implements DialogInterface.OnClickListener {
    final FaqList faqList;
    private final EditText reportText;

    ReportSendListener(FaqList faqList, EditText editText) {
        this.faqList = faqList;
        this.reportText = editText;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        String report = this.reportText.getText().toString();
        // Pressing a dialog button closes the dialog, so reopening it is how the user gets another
        // try. Returning here also skips the finish below, keeping the activity open.
        if (report == null || report.equals("") || report.equals(this.faqList.getString(R.string.reporthint))) {
            Toast.makeText(this.faqList, R.string.reporthint, Toast.LENGTH_LONG).show();
            FaqList.showReportDialog(this.faqList);
            return;
        }
        FileLogger.getInstance().log(FaqList.logTag, "  -- Sending the report, then", true);
        File exportLog = FileLogger.getInstance().exportLog(this.faqList, Environment.getExternalStorageDirectory());
        // If the export produced no file, only an error toast appears and no email is offered, but
        // the activity still finishes below.
        if (exportLog == null || !exportLog.exists()) {
            Toast.makeText(this.faqList, R.string.reporterror, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, this.faqList.getString(R.string.reportsubject));
            intent.putExtra(Intent.EXTRA_TEXT, report);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportLog));
            this.faqList.startActivity(Intent.createChooser(intent, this.faqList.getString(R.string.reportsend)));
        }
        this.faqList.finish();
    }
}
