/*
 * Sends console messages from the share dialog's web view to the file log under ShareDialog's tag,
 * with the line number and source id.
 */
package org.zalnerex.fbnotificationsFree;

import android.webkit.WebChromeClient;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class ShareDialogWebChromeClient extends WebChromeClient
{
    final ShareDialog dialog;
  
    ShareDialogWebChromeClient(final ShareDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onConsoleMessage(final String message, final int lineNumber, final String sourceID) 
    {
        FileLogger.getInstance().log(ShareDialog.TAG, "onConsoleMessage: (" + lineNumber + ") [" + sourceID + "] " + message, true);
    }
}
