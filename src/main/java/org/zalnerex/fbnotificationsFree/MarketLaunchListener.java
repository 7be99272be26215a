/*
 * Handles the store button of the upgrade dialog shown from the post screen. It shows a thank-you
 * toast, then opens the store URI through an ACTION_VIEW intent and finishes the post screen once
 * that activity has started.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class MarketLaunchListener implements DialogInterface.OnClickListener {
    final ProUpgradeDialogListener dialog;

    MarketLaunchListener(ProUpgradeDialogListener proUpgradeDialogListener) {
        this.dialog = proUpgradeDialogListener;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Toast.makeText(this.dialog.post, R.string.buypro_tnx, 0).show();
        try {
            this.dialog.post.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=org.example.fbnotifications")));
            this.dialog.post.finish();
        } catch (ActivityNotFoundException e) {
            FileLogger.getInstance().log(this.dialog.post.logTag, "  -- No activity for market url, is this an emulator?");
        }
    }
}
