/*
 * Opens a cancelable upgrade dialog from the post screen when clicked. Its store button goes to
 * MarketLaunchListener, and the negative button has no listener, so it only closes the dialog.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ProUpgradeDialogListener implements DialogInterface.OnClickListener {
    final ViewPost post;

    ProUpgradeDialogListener(ViewPost viewPost) {
        this.post = viewPost;
    }
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        new AlertDialog.Builder(this.post).setTitle(R.string.pref_pro).setMessage(R.string.pref_buypro).setCancelable(true).setPositiveButton("Google Play Store", new MarketLaunchListener(this)).setNegativeButton(17039360, null).setIcon(R.drawable.icon).show();
    }
}
