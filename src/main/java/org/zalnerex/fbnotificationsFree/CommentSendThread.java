/*
 * Posts the typed text through the API's postMessage call, using the stored access token and the
 * post's sender name, on a worker thread so the network call does not block the UI.
 */
package org.zalnerex.fbnotificationsFree;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

final class CommentSendThread extends Thread {
    final ViewPost post;
    private final String commentText;

    CommentSendThread(ViewPost post, String commentText) {
        this.post = post;
        this.commentText = commentText;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        String postId = FacebookApi.getInstance().postMessage(NotificationDatabase.getInstance(this.post).getAccessToken(), this.commentText, this.post.post.getSenderName());
        // Toasts and view changes must happen on the UI thread, so the returned id is handed to
        // CommentSendResult there, which reads null as not sent.
        this.post.runOnUiThread(new CommentSendResult(this, postId));
    }
}
