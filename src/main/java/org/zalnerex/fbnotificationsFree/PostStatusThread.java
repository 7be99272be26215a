package org.zalnerex.fbnotificationsFree;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

/**
 * Posts the message and the url to the user's own feed off the UI thread, then hands the result
 * back on the UI thread.
 */
final class PostStatusThread extends Thread 
{   
    final SharePost post;
    
    private final String message;
    
    PostStatusThread(final SharePost post, final String message)
    {
        this.post = post;
        this.message = message;
    }
    
    @Override
    public final void run() 
    {
        // Null fills the target-id slot that PostToFriendThread sets; the access token is read
        // here, off the UI thread, at the moment of posting.
        final String result = FacebookApi.getInstance().postToFeed(NotificationDatabase.getInstance(post).getAccessToken(), message, null, post.url);
        // Whatever postToFeed returns, including null, is passed on unchanged.
        post.runOnUiThread(new PostStatusResultRunnable(this, result));
    }
}
