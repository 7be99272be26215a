/*
 * Opens a cancelable upgrade dialog from the feed screen. Its store button is handled by
 * FeedMarketLaunchListener, and its negative button has no listener, so that button only closes
 * the dialog.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class FeedProDialogListener implements DialogInterface.OnClickListener {
    final FeedList feedList;

    FeedProDialogListener(FeedList feedList) {
        this.feedList = feedList;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        new AlertDialog.Builder(this.feedList).setTitle(R.string.pref_pro).setMessage(R.string.pref_buypro).setCancelable(true).setPositiveButton("Google Play Store", new FeedMarketLaunchListener(this)).setNegativeButton(17039360, null).setIcon(R.drawable.icon).show();
    }
}
