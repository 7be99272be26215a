package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Second albums handler; it sends the same albums action as AlbumsListener.
 */
final class AlbumsAltListener
  implements View.OnClickListener
{
  final PostLoader loader;

  AlbumsAltListener(PostLoader paramPostLoader)
  {
    this.loader = paramPostLoader;
  }

  @Override
  public final void onClick(View paramView)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.albums);
  }
}
