/*
 * Dialog button handler that opens the Authorization activity with the "dialog" extra set to true.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;

    final class ApiChangeLoginListener implements DialogInterface.OnClickListener {
        final Main activity;
        
        ApiChangeLoginListener(Main activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            final Intent authIntent = new Intent(activity, Authorization.class);
            authIntent.putExtra("dialog", true);
            // The result comes back to Main's onActivityResult under request code 12345, which is
            // the same code the other login listeners use.
            activity.startActivityForResult(authIntent, 12345);
            
        }
    }
