/*
 * Dialog button handler that starts the Authorization activity with the boolean "dialog" extra.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;
import android.content.Intent;

    final class BirthdayLoginListener implements DialogInterface.OnClickListener {
        final Main activity;
        
        BirthdayLoginListener(Main activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            final Intent authIntent = new Intent(activity, Authorization.class);
            authIntent.putExtra("dialog", true);
            // Uses request code 12345, the same code the login listeners use, so Main receives
            // every one of their results under that single code.
            activity.startActivityForResult(authIntent, 12345);
            
        }
    }
