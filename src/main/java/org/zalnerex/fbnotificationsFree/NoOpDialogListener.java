/*
 * Dialog button handler whose click does nothing; it keeps the Main reference it is given but
 * never reads it.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

    final class NoOpDialogListener implements DialogInterface.OnClickListener {
        final Main activity;
        
        NoOpDialogListener(Main activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
        }
    }
