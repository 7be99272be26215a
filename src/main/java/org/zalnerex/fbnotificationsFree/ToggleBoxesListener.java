package org.zalnerex.fbnotificationsFree;

import android.view.View;
import android.widget.LinearLayout;

import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * Click handler that shows or hides the on/off box, or, for simple notifications, shows
 * the get-full-version dialog titled with the friends action.
 */
final class ToggleBoxesListener
  implements View.OnClickListener
{
  final PostLoader loader;

  ToggleBoxesListener(PostLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final void onClick(View view)
  {
    // Simple notifications have no boxes to toggle, so the click shows the friends action's dialog.
    if ((this.loader.post.post instanceof SimpleNotification))
    {
      ViewPost.showGetFullDialog(this.loader.post, R.string.pref_friends);
      return;
    }
    ((LinearLayout)this.loader.post.findViewById(R.id.PostCommentBox)).setVisibility(View.GONE);
    ((LinearLayout)this.loader.post.findViewById(R.id.PostShareBox)).setVisibility(View.GONE);
    ((LinearLayout)this.loader.post.findViewById(R.id.PostRsvpBox)).setVisibility(View.GONE);
    // The other three boxes are hidden first, so at most the on/off box is showing.
    LinearLayout onoffBox = (LinearLayout)this.loader.post.findViewById(R.id.PostOnOffBox);
    // Each click flips the box.
    if (onoffBox.getVisibility() == View.GONE)
    {
      onoffBox.setVisibility(View.VISIBLE);
      return;
    }
    onoffBox.setVisibility(View.GONE);
  }
}
