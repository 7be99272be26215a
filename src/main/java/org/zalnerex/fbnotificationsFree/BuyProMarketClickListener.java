/*
 * Runs when the store button of the pro prompt is pressed. It thanks the user with a short toast,
 * then tries to open a market URL and close the share activity.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class BuyProMarketClickListener implements DialogInterface.OnClickListener
{   
    final BuyProDialogListener parent;
    
    BuyProMarketClickListener(final BuyProDialogListener parent)
    {
        this.parent = parent;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int id)
    {
        Toast.makeText(parent.post, R.string.buypro_tnx, Toast.LENGTH_SHORT).show();
        
        try
        {
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.example.fbnotifications"));
            // finish runs only after startActivity returns. When no app handles the market scheme,
            // ActivityNotFoundException skips finish, so the share screen stays open and the
            // failure is only logged.
            parent.post.startActivity(marketIntent);
            parent.post.finish();
        }
        catch (final ActivityNotFoundException e)
        {
            FileLogger.getInstance().log(parent.post.logTag, "  -- No activity for market url, is this an emulator?");
        }
    }
}
