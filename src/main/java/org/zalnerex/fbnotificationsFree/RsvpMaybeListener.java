package org.zalnerex.fbnotificationsFree;

import android.view.View;

/**
 * The "maybe" RSVP button: like Join and Decline, it shows the get-full-version dialog.
 */
final class RsvpMaybeListener
  implements View.OnClickListener
{
  final PostLoader loader;

  RsvpMaybeListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    ViewPost.showGetFullDialog(this.loader.post, R.string.p_rsvpmaybe);
  }
}
