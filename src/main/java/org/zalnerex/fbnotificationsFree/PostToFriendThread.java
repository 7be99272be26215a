package org.zalnerex.fbnotificationsFree;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

/**
 * Like PostStatusThread, but posts to the feed of the given target id.
 */
final class PostToFriendThread extends Thread
{   
    final SharePost post;
    
    private final String message;
    private final String targetId;
    
    /**
     * Argument order is message text, then target id.
     */
    PostToFriendThread(final SharePost post, final String message, final String targetId)
    {
        this.post = post;
        this.message = message;
        this.targetId = targetId;
    }
    
    @Override
    public final void run() 
    {
        // Same call as PostStatusThread except the target id, which is passed on unchanged even if
        // null or empty. The result, null included, goes to the UI thread.
        final String result = FacebookApi.getInstance().postToFeed(NotificationDatabase.getInstance(post).getAccessToken(), message, targetId, post.url);
        post.runOnUiThread(new PostToFriendResultRunnable(this, result));
    }   
}
