/*
 * Handles the negative answer to the "did the FAQ help" dialog. It logs that answer and opens a
 * second dialog that offers to read the FAQ again or to send a report.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class FaqNotHelpfulListener implements DialogInterface.OnClickListener {
    final FaqList faqList;

    FaqNotHelpfulListener(FaqList faqList) {
        this.faqList = faqList;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        FileLogger.getInstance().log(FaqList.logTag, "  -- FAQ didn't help... (or did it?)", true);
        // setCancelable(false) keeps the back key from dismissing the dialog, so the user has to
        // pick FaqReadAgainListener or FaqSendReportListener.
        new AlertDialog.Builder(this.faqList).setTitle(R.string.m_help).setMessage(R.string.reallyhelp)
            .setCancelable(false).setPositiveButton(R.string.reallyhelpfaq, new FaqReadAgainListener(this)).setNegativeButton(R.string.reallyhelpreport, new FaqSendReportListener(this)).setIcon(R.drawable.icon).show();
    }
}
