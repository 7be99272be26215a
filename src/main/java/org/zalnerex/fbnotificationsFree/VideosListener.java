package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Click handler that opens the videos action for the post this loader serves.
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
