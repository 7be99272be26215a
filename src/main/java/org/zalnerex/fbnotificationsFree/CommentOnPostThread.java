/*
 * Posts a comment on the shown post from a background thread, then looks up the account's user
 * name. It hands the comment id, name, text and target layout to a CommentViewUpdater on the UI
 * thread, where the views are changed.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

final class CommentOnPostThread extends Thread
{
  final ViewPost post;
  private final String commentText;
  private final LayoutInflater inflater;
  private final LinearLayout layout;

  CommentOnPostThread(ViewPost post, String commentText, LayoutInflater inflater, LinearLayout layout)
  {
    this.post = post;
    this.commentText = commentText;
    this.inflater = inflater;
    this.layout = layout;
  }

  @Override
  public final void run()
  {
    // Both network calls run here, off the UI thread; the view work waits for the runOnUiThread
    // hand-off below.
    String commentId = FacebookApi.getInstance().commentOnPost(NotificationDatabase.getInstance(this.post).getAccessToken(), this.post.postHolder, this.commentText);
    String userName = FacebookApi.getInstance().getUserName(NotificationDatabase.getInstance(this.post).getAccountId(), false);
    this.post.runOnUiThread(new CommentViewUpdater(this, commentId, this.inflater, userName, this.commentText, this.layout));
  }
}
