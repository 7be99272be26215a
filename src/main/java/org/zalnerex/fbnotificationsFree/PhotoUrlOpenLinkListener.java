package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Opens the post's link in the browser when the link text under a photo is tapped.
 */
final class PhotoUrlOpenLinkListener
  implements View.OnClickListener
{
  final PostLoader loader;

  PhotoUrlOpenLinkListener(PostLoader loader)
  {
    this.loader = loader;
  }

  /**
   * Same action as the thumbnail listeners, on the post the loader holds when tapped.
   */
  @Override
  public final void onClick(View view)
  {
    ViewPost.openLinkExternally(this.loader.post);
  }
}
