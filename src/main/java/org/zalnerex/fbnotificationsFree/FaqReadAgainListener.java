/*
 * Handles the "read it again" choice. It only logs, and unlike the other answers it does not
 * finish the activity, so the user stays on the FAQ list.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class FaqReadAgainListener implements DialogInterface.OnClickListener {
    final FaqNotHelpfulListener notHelpfulListener;

    FaqReadAgainListener(FaqNotHelpfulListener faqNotHelpfulListener) {
        this.notHelpfulListener = faqNotHelpfulListener;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        FileLogger.getInstance().log(FaqList.logTag, "  -- -- Yeah, read that again", true);
    }
}
