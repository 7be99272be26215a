package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;

import org.zalnerex.fbnotificationsFree.notifications.EventNotification;

/**
 * Click handler that opens FeedList for the owner of the post or event.
 */
final class OpenFeedListener
  implements View.OnClickListener
{
  final PostLoader loader;
  private final String owner;
  private final String ownerName;

  OpenFeedListener(PostLoader paramPostLoader, String paramString1, String paramString2)
  {
    this.loader = paramPostLoader;
    this.owner = paramString1;
    this.ownerName = paramString2;
  }

  @Override
  public final void onClick(View paramView)
  {
    Intent localIntent = new Intent(this.loader.post, FeedList.class);
    // Events take the owner id and name from the holder; other posts use the values passed in at
    // construction.
    if ((this.loader.post.post instanceof EventNotification))
    {
      localIntent.putExtra("owner", this.loader.post.postHolder.getFrom().getId());
      localIntent.putExtra("ownerName", this.loader.post.postHolder.getFrom().getName());
    }
    else
    {
      localIntent.putExtra("owner", this.owner);
      localIntent.putExtra("ownerName", this.ownerName);
    }
    // The activity is started from the post screen, which is used as the intent's context.
    this.loader.post.startActivity(localIntent);
  }
}
