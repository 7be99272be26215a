/*
 * Opens the FeedList activity for one feed owner, passing the owner id and name as intent extras.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;

import org.zalnerex.fbnotificationsFree.notifications.EventNotification;

final class OpenFeedListener
  implements View.OnClickListener
{
  final PostLoader loader;
  private final String owner;
  private final String ownerName;

  OpenFeedListener(PostLoader loader, String owner, String ownerName)
  {
    this.loader = loader;
    this.owner = owner;
    this.ownerName = ownerName;
  }

  @Override
  public final void onClick(View view)
  {
    Intent intent = new Intent(this.loader.post, FeedList.class);
    // For event notifications the owner is read from the post holder's sender at click time, not
    // from the values given to the constructor.
    if ((this.loader.post.post instanceof EventNotification))
    {
      intent.putExtra("owner", this.loader.post.postHolder.getFrom().getId());
      intent.putExtra("ownerName", this.loader.post.postHolder.getFrom().getName());
    }
    else
    {
      intent.putExtra("owner", this.owner);
      intent.putExtra("ownerName", this.ownerName);
    }
    // The activity is started from the post's activity context.
    this.loader.post.startActivity(intent);
  }
}
