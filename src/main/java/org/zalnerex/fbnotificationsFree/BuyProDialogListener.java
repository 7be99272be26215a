/*
 * Handles a button in an earlier dialog by opening a second, cancellable prompt. Its store button
 * hands control to BuyProMarketClickListener, which reaches the activity through this object's
 * post field.
 */
package org.zalnerex.fbnotificationsFree;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class BuyProDialogListener implements DialogInterface.OnClickListener
{
    final SharePost post;
    
    BuyProDialogListener(final SharePost post)
    {
        this.post = post;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) 
    {
        // The dialog and which arguments are ignored, so any button wired to this listener leads
        // to the same prompt; cancel has a null listener and only closes it.
        new AlertDialog.Builder(post)
            .setTitle(R.string.pref_pro)
            .setMessage(R.string.pref_buypro)
            .setCancelable(true)
            .setPositiveButton("Google Play Store", new BuyProMarketClickListener(this))
            .setNegativeButton(android.R.string.cancel, null)
            .setIcon(R.drawable.icon)
            .show();
    }
}
