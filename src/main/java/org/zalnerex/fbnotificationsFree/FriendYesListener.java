package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * The accept button of the friend box: it shows the get-full-version dialog, titled with that
 * answer.
 */
final class FriendYesListener
  implements View.OnClickListener
{
  final PostLoader loader;

  FriendYesListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.p_friendyes);
  }
}
