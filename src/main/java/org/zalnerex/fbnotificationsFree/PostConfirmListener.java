/*
 * Acts as the OK action of the post confirmation dialog. With no friend id it calls postStatus;
 * otherwise it calls postToFriend with that id, using the SharePost reached through parent.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.DialogInterface;

final class PostConfirmListener implements DialogInterface.OnClickListener
{
    final PostStatusClickListener parent;
    
    PostConfirmListener(final PostStatusClickListener parent)
    {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) 
    {
        if (parent.post.friendId == null)
        {
            SharePost.postStatus(parent.post);
        }
        else
        {
            SharePost.postToFriend(parent.post, parent.post.friendId);
        }
    }
}
