package org.zalnerex.fbnotificationsFree;

import android.view.View;

import org.zalnerex.fbnotificationsFree.notifications.SimpleNotification;

/**
 * Click handler that opens a new simple notification carrying only the sender name.
 */
final class OpenPostListener
  implements View.OnClickListener
{
  final PostLoader loader;
  private final String senderName;

  OpenPostListener(PostLoader paramPostLoader, String paramString)
  {
    this.loader = paramPostLoader;
    this.senderName = paramString;
  }

  @Override
  public final void onClick(View paramView)
  {
    // The notification is built fresh, so its only field set is the sender name.
    SimpleNotification localSimpleNotification = new SimpleNotification();
    localSimpleNotification.setSenderName(this.senderName);
    ViewPost.openNotification(this.loader.post, localSimpleNotification);
  }
}
