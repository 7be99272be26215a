package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * Click handler that opens the albums action for the post this loader serves.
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
