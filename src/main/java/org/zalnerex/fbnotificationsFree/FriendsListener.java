package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * The friends icon of the post view: it shows the get-full-version dialog, titled with the friends
 * action.
 */
final class FriendsListener
  implements View.OnClickListener
{
  final PostLoader loader;

  FriendsListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.friends);
  }
}
