package org.zalnerex.fbnotificationsFree;

import android.widget.ImageView;
import android.widget.TextView;

import org.zalnerex.fbnotificationsFree.database.NotificationDatabase;
import org.zalnerex.fbnotificationsFree.notification.FacebookApi;

/**
 * Background thread that likes or unlikes the post, depending on the liked flag.
 */
final class LikeToggleThread extends Thread
{
  final ViewPost post;
  private final ImageView likeIcon;
  private final ImageView countIcon;
  private final TextView countText;

  LikeToggleThread(ViewPost post, ImageView likeIcon, ImageView countIcon, TextView countText)
  {
    this.post = post;
    this.likeIcon = likeIcon;
    this.countIcon = countIcon;
    this.countText = countText;
  }

  @Override
  public final void run()
  {
    boolean success;
    // The liked flag means the user likes the post now, so a click does the reverse.
    if (this.post.liked)
      success = FacebookApi.getInstance().unlikePost(NotificationDatabase.getInstance(this.post).getAccessToken(), this.post.postHolder);
    else
      success = FacebookApi.getInstance().likePost(NotificationDatabase.getInstance(this.post).getAccessToken(), this.post.postHolder);
    // State and counter change only on success; a failed call leaves both as they were.
    if (success)
    {
      this.post.liked = (!this.post.liked);
      if (this.post.liked)
        this.post.likeCount = (1 + this.post.likeCount);
      else
        this.post.likeCount = (-1 + this.post.likeCount);
    }
    // The UI gets the result on every path, success or failure, so the toast always shows.
    this.post.runOnUiThread(new LikeUpdateRunnable(this, this.likeIcon, this.countIcon, this.countText, success));
  }
}
