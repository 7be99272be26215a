package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Second albums handler; it sends the same albums action as AlbumsListener.
 */
final class AlbumsAltListener
  implements View.OnClickListener
{
  final PostLoader loader;

  AlbumsAltListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.albums);
  }
}
