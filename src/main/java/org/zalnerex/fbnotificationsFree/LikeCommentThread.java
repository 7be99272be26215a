/*
 * Likes one comment through the API on a background thread, using the stored access token, and
 * passes the boolean result with the icon to LikeCommentResultRunnable on the UI thread.
 */
package org.zalnerex.fbnotificationsFree;

import android.widget.ImageView;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;
import org.zalnerex.fbnotificationsFree.notification.PostComment;

final class LikeCommentThread extends Thread
{
  final ViewPost post;
  private final PostComment item;
  private final ImageView likeIcon;

  LikeCommentThread(ViewPost post, PostComment item, ImageView likeIcon)
  {
    this.post = post;
    this.item = item;
    this.likeIcon = likeIcon;
  }

  @Override
  public final void run()
  {
    boolean success = FacebookApi.getInstance().likeComment(NotificationDatabase.getInstance(this.post).getAccessToken(), this.item);
    // Views may only be touched on the UI thread, hence the hand-off.
    this.post.runOnUiThread(new LikeCommentResultRunnable(this, success, this.likeIcon));
  }
}
