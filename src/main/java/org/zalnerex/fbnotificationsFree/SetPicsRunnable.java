package org.zalnerex.fbnotificationsFree;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.Vector;

/**
 * Gives one profile picture to every view that asked for the same key; it must run on the UI
 * thread.
 */
final class SetPicsRunnable
  implements Runnable
{
  final ImageDownloadThread thread;
  private final Vector<ImageView> vector;
  private final Bitmap prevBitmap;

  SetPicsRunnable(ImageDownloadThread paramImageDownloadThread, Vector<ImageView> paramVector, Bitmap paramBitmap)
  {
    this.thread = paramImageDownloadThread;
    this.vector = paramVector;
    this.prevBitmap = paramBitmap;
  }

  @Override
  public final void run()
  {
    // An empty vector updates nothing; each view is given the same shared bitmap.
    Iterator<ImageView> localIterator = this.vector.iterator();
    while (localIterator.hasNext())
      ((ImageView)localIterator.next()).setImageBitmap(this.prevBitmap);
  }
}
