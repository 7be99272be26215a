/*
 * Dialog button handler that starts Authorization with "dialog" set to true and waits for its
 * result.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;

    final class LoginDialogListener implements DialogInterface.OnClickListener {
        final Main activity;
        
        LoginDialogListener(Main activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            final Intent authIntent = new Intent(activity, Authorization.class);
            authIntent.putExtra("dialog", true);
            // Request code 12345 is shared with the other login listeners, so Main handles all of
            // their results the same way.
            activity.startActivityForResult(authIntent, 12345);
        }
    }
