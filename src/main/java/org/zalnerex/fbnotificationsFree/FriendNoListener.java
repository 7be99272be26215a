package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * The deny button of the friend box: it shows the get-full-version dialog, titled with that answer.
 */
final class FriendNoListener
  implements View.OnClickListener
{
  final PostLoader loader;

  FriendNoListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.p_friendno);
  }
}
