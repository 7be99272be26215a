package org.zalnerex.fbnotificationsFree;

import android.graphics.Bitmap;

/**
 * Sets the downloaded cover on coverView; it must run on the UI thread.
 */
final class SetCoverBitmapRunnable
  implements Runnable
{
  final ImageDownloadThread thread;
  private final Bitmap bitmap;

  SetCoverBitmapRunnable(ImageDownloadThread thread, Bitmap bitmap)
  {
    this.thread = thread;
    this.bitmap = bitmap;
  }

  @Override
  public final void run()
  {
    this.thread.loader.post.coverView.setImageBitmap(this.bitmap);
  }
}
