/*
 * A tap on share-to-group passes the sharegroup string to SharePost.showGetFullDialog for the
 * given activity.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;

final class ShareGroupClickListener implements View.OnClickListener
{
    final SharePost post;
    
    ShareGroupClickListener(final SharePost post)
    {
        this.post = post;
    }
    
    @Override
    public final void onClick(View v) 
    {
        SharePost.showGetFullDialog(post, R.string.sharegroup);
    }
}
