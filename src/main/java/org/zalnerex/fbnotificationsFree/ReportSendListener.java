package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

/**
 * Empty text or text equal to the hint reopens the form instead of sending.
 */
final class ReportSendListener implements DialogInterface.OnClickListener {
    final FaqList faqList;
    private final EditText reportText;

    ReportSendListener(FaqList faqList, EditText editText) {
        this.faqList = faqList;
        this.reportText = editText;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        String obj = this.reportText.getText().toString();
        if (obj == null || obj.equals("") || obj.equals(this.faqList.getString(R.string.reporthint))) {
            Toast.makeText(this.faqList, R.string.reporthint, 1).show();
            FaqList.showReportDialog(this.faqList);
            return;
        }
        FileLogger.getInstance().log(FaqList.logTag, "  -- Sending the report, then", true);
        // The log is exported to external storage to attach it; if that fails, nothing is sent but
        // the screen still closes.
        File exportLog = FileLogger.getInstance().exportLog(this.faqList, Environment.getExternalStorageDirectory());
        if (exportLog == null || !exportLog.exists()) {
            Toast.makeText(this.faqList, R.string.reporterror, 1).show();
        } else {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("plain/text");
            intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});
            intent.putExtra("android.intent.extra.SUBJECT", this.faqList.getString(R.string.reportsubject));
            intent.putExtra("android.intent.extra.TEXT", obj);
            intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(exportLog));
            this.faqList.startActivity(Intent.createChooser(intent, this.faqList.getString(R.string.reportsend)));
        }
        this.faqList.finish();
    }
}
