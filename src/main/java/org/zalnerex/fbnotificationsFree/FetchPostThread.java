package org.zalnerex.fbnotificationsFree;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

/**
 * Posts the url to a feed off the UI thread, with no message text, then hands the result back on
 * the UI thread.
 */
final class FetchPostThread extends Thread 
{   
    final SharePost post;
    
    private final String postId;
    
    FetchPostThread(final SharePost post, final String op)
    {
        this.post = post;
        this.postId = op;
    }
    
    @Override
    public final void run() 
    {
        final String result = FacebookApi.getInstance().postToFeed(NotificationDatabase.getInstance(post).getAccessToken(), postId, null, post.url);
        // Whatever postToFeed returns, including null, is passed on unchanged.
        post.runOnUiThread(new FetchPostResultRunnable(this, result));
    }
}
