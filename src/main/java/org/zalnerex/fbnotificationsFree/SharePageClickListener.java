/*
 * A tap on share-to-page passes the sharepage string to SharePost.showGetFullDialog for the given
 * activity.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;

final class SharePageClickListener implements View.OnClickListener
{
    final SharePost post;

    SharePageClickListener(final SharePost post)
    {
        this.post = post;
    }
    
    @Override
    public final void onClick(final View v) 
    {
        SharePost.showGetFullDialog(post, R.string.sharepage);
    }
}
