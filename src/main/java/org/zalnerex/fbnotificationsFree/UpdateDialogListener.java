/*
 * Dialog button handler that logs that an update is available, shows a hint toast, opens the store
 * page for the package name it was given, and closes Main.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

    final class UpdateDialogListener implements DialogInterface.OnClickListener {
        final Main activity;
        private final String packageName;
        
        UpdateDialogListener(Main activity, String packageName) {
            this.activity = activity;
            this.packageName = packageName;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            FileLogger.getInstance().log(Main.logTag, "Update available on the market");
            
            try {
                Toast.makeText(activity, R.string.about_update_hint, Toast.LENGTH_LONG).show();
                Intent goMarket = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + packageName));
                activity.startActivity(goMarket);
                // Main finishes only if startActivity returned; on ActivityNotFoundException it
                // stays open and the failure is logged, while the toast has already been shown.
                activity.finish();
            }catch(ActivityNotFoundException e) {
                FileLogger.getInstance().log(Main.logTag, "  -- No activity for market url, is this an emulator?",true);
            }
            
        }
    }
