/*
 * Handles the store button of the upgrade dialog shown from the feed. It thanks the user with a
 * toast, opens the store URI through an ACTION_VIEW intent, and closes the feed once that activity
 * has started.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class FeedMarketLaunchListener implements DialogInterface.OnClickListener {
    final FeedProDialogListener dialog;

    FeedMarketLaunchListener(FeedProDialogListener feedProDialogListener) {
        this.dialog = feedProDialogListener;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Toast.makeText(this.dialog.feedList, R.string.buypro_tnx, 0).show();
        try {
            this.dialog.feedList.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=org.example.fbnotifications")));
            this.dialog.feedList.finish();
        } catch (ActivityNotFoundException e) {
            FileLogger.getInstance().log(FeedList.logTag, "  -- No activity for market url, is this an emulator?");
        }
    }
}
