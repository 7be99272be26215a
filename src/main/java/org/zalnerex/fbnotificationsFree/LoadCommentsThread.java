package org.zalnerex.fbnotificationsFree;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

/**
 * Background thread that posts a comment, then fetches the user's name for the new comment view.
 */
final class LoadCommentsThread extends Thread
{
  final ViewPost post;
  private final String id;
  private final LayoutInflater inflater;
  private final LinearLayout layout;

  LoadCommentsThread(ViewPost paramViewPost, String paramString, LayoutInflater paramLayoutInflater, LinearLayout paramLinearLayout)
  {
    this.post = paramViewPost;
    this.id = paramString;
    this.inflater = paramLayoutInflater;
    this.layout = paramLinearLayout;
  }

  @Override
  public final void run()
  {
    // Both network calls run here; the view is built only afterward, on the UI thread.
    String str1 = FacebookApi.getInstance().commentOnPost(NotificationDatabase.getInstance(this.post).getAccessToken(), this.post.postHolder, this.id);
    // The user name is looked up by the stored account id, not taken from the comment reply.
    String str2 = FacebookApi.getInstance().getUserName(NotificationDatabase.getInstance(this.post).getAccountId(), false);
    this.post.runOnUiThread(new CommentViewUpdater(this, str1, this.inflater, str2, this.id, this.layout));
  }
}
