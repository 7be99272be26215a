/*
 * A tap on share-to-friend calls showGetFullDialog with the sharefriend string. This is the same
 * path the group and page buttons take with their own strings.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;

final class ShareFriendClickListener implements View.OnClickListener
{
    final SharePost post;
    
    ShareFriendClickListener(final SharePost post)
    {
        this.post = post;
    }
    
    @Override
    public final void onClick(View v) 
    {
        SharePost.showGetFullDialog(post, R.string.sharefriend);
    }
}
