package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * The albums icon of a friend's view: it shows the get-full-version dialog, titled with the albums
 * action.
 */
final class AlbumsListener
  implements View.OnClickListener
{
  final PostLoader loader;

  AlbumsListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.albums);
  }
}
