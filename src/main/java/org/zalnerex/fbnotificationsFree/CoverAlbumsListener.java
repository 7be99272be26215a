package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * A tap on the cover picture of a friend's view: it shows the same get-full-version dialog as the
 * albums icon.
 */
final class CoverAlbumsListener
  implements View.OnClickListener
{
  final PostLoader loader;

  CoverAlbumsListener(PostLoader loader)
  {
    this.loader = loader;
  }

  /**
   * The tapped view is ignored. Only the loader's ViewPost is used.
   */
  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.albums);
  }
}
