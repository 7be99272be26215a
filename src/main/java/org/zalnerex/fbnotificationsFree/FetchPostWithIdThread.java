package org.zalnerex.fbnotificationsFree;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

/**
 * Like FetchPostThread, but also sends the typed message along with the url.
 */
final class FetchPostWithIdThread extends Thread
{   
    final SharePost post;
    
    private final String postId;
    private final String message;
    
    /**
     * Argument order is target id, then message text.
     */
    FetchPostWithIdThread(final SharePost post, final String string, final String op)
    {
        this.post = post;
        this.postId = string;
        this.message = op;
    }
    
    @Override
    public final void run() 
    {
        final String result = FacebookApi.getInstance().postToFeed(NotificationDatabase.getInstance(post).getAccessToken(), postId, message, post.url);
        post.runOnUiThread(new FetchPostWithIdResultRunnable(this, result));
    }   
}
