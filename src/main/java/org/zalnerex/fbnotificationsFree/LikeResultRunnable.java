package org.zalnerex.fbnotificationsFree;

import android.widget.ImageView;
import android.widget.Toast;

/**
 * Shows the result of a comment like and refreshes the like icon.
 */
final class LikeResultRunnable
  implements Runnable
{
  final LikeItemThread thread;
  private final boolean success;
  private final ImageView likeIcon;

  LikeResultRunnable(LikeItemThread paramLikeItemThread, boolean paramBoolean, ImageView paramImageView)
  {
    this.thread = paramLikeItemThread;
    this.success = paramBoolean;
    this.likeIcon = paramImageView;
  }

  @Override
  public final void run()
  {
    Toast.makeText(this.thread.post, this.success ? R.string.p_liked : R.string.p_notliked, 0).show();
    // The icon is refreshed even when the like failed.
    ViewPost.restoreIcon(this.likeIcon);
  }
}
