/*
 * Dialog button handler that opens the Preferences activity for a result.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;

    final class OpenPreferencesListener implements DialogInterface.OnClickListener {
        final Main activity;
        
        OpenPreferencesListener(Main activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            final Intent intent = new Intent(activity, Preferences.class);
            // Request code 12346 lets Main's onActivityResult tell this return apart from the
            // login flow's 12345.
            activity.startActivityForResult(intent,12346);
        }
        
    }
