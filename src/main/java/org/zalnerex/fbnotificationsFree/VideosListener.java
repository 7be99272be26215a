package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Click handler that opens the videos action for the post this loader serves.
 */
final class VideosListener
  implements View.OnClickListener
{
  final PostLoader loader;

  VideosListener(PostLoader paramPostLoader)
  {
    this.loader = paramPostLoader;
  }

  @Override
  public final void onClick(View paramView)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.videos);
  }
}
