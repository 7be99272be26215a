package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * The videos icon of a friend's view: it shows the get-full-version dialog, titled with the videos
 * action.
 */
final class VideosListener
  implements View.OnClickListener
{
  final PostLoader loader;

  VideosListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.videos);
  }
}
