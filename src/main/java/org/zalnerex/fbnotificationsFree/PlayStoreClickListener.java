/*
 * Dialog button handler in BuyPopupDialog that thanks the user, opens the store page for a fixed
 * package id, and closes the popup.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

    final class PlayStoreClickListener implements DialogInterface.OnClickListener {
        /**
         * The BuyPopupDialog instance serves as the Context for the toast, as the starter of the
         * store activity, and as the one that is finished.
         */
        final BuyPopupDialog dialog;
        
        PlayStoreClickListener(BuyPopupDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            // The toast is shown before the try, so it still appears when no app handles the
            // market link.
            Toast.makeText(dialog, R.string.buypro_tnx, Toast.LENGTH_SHORT).show();
            try {
                Intent goMarket = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=org.example.fbnotifications"));
                dialog.startActivity(goMarket);
                // The popup finishes only if startActivity succeeded; on ActivityNotFoundException
                // it stays open and the failure is only logged.
                dialog.finish();
            }catch(ActivityNotFoundException e) {
                FileLogger.getInstance().log(BuyPopupDialog.logTag, "  -- No activity for market url, is this an emulator?");
            }
            
        }
    }
