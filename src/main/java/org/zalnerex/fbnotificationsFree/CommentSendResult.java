/*
 * Reports the outcome of a comment send on the UI thread. A null result counts as not sent and any
 * other value as sent, shown as a short toast, and the comment controls are then re-enabled with
 * that same outcome.
 */
package org.zalnerex.fbnotificationsFree;

import android.widget.Toast;

final class CommentSendResult implements Runnable {
    final CommentSendThread sender;
    private final String result;

    CommentSendResult(CommentSendThread sender, String result) {
        this.sender = sender;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.result == null) {
            Toast.makeText(this.sender.post, R.string.p_notsent, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.sender.post, R.string.p_sent, Toast.LENGTH_SHORT).show();
        }
        ViewPost.enableComments(this.sender.post, this.result != null);
    }
}
