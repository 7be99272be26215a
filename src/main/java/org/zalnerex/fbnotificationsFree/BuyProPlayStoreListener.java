/*
 * Dialog button handler that thanks the user with a toast, opens the store page for a fixed
 * package id, and then closes Main.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

    final class BuyProPlayStoreListener implements DialogInterface.OnClickListener {
        final Main activity;
        
        BuyProPlayStoreListener(Main activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The toast is shown before the try, so it still appears when no app can open the
            // market link.
            Toast toast = Toast.makeText(activity, R.string.buypro_tnx, Toast.LENGTH_SHORT);
            toast.show();
            try {
                Intent goMarket = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=org.example.fbnotifications"));
                activity.startActivity(goMarket);
                // Main finishes only after startActivity returns. On ActivityNotFoundException,
                // Main stays open and only a log line is written.
                activity.finish();
            }catch(ActivityNotFoundException e) {
                FileLogger.getInstance().log(Main.logTag, "  -- No activity for market url, is this an emulator?");
            }
            
        }
    }
