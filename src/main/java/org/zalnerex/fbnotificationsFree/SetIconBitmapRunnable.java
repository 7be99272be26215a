package org.zalnerex.fbnotificationsFree;

import android.graphics.Bitmap;

/**
 * Sets the downloaded app icon on appIconView; it must run on the UI thread.
 */
final class SetIconBitmapRunnable
  implements Runnable
{
  final ImageDownloadThread thread;
  private final Bitmap bitmap;

  SetIconBitmapRunnable(ImageDownloadThread thread, Bitmap bitmap)
  {
    this.thread = thread;
    this.bitmap = bitmap;
  }

  @Override
  public final void run()
  {
    this.thread.loader.post.appIconView.setImageBitmap(this.bitmap);
  }
}
