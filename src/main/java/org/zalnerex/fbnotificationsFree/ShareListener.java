/*
 * Shares the post's link through the system chooser as text, taking the link from the post holder
 * first and from the notification when the holder has none.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

final class ShareListener
  implements View.OnClickListener
{
  final PostLoader loader;
  private final TextView textView;

  ShareListener(PostLoader loader, TextView textView)
  {
    this.loader = loader;
    this.textView = textView;
  }

  @Override
  public final void onClick(View view)
  {
    String link = this.loader.post.postHolder.getLink();
    if (link == null) {
      link = this.loader.post.post.getLink();
    }
    // With no link from either source the tap does nothing.
    if (link != null)
    {
      if (this.loader.post.postHolder.getMessage() != null)
        this.loader.post.postHolder.getMessage();
      else if (this.loader.post.postHolder.getDescription() != null)
        this.loader.post.postHolder.getDescription();
      else
        this.textView.getText().toString();
      Intent intent = new Intent(Intent.ACTION_SEND);
      // The wildcard text type lets any app that accepts text appear in the chooser.
      intent.setType("text/*");
      intent.putExtra(Intent.EXTRA_TEXT, link);
      this.loader.post.startActivity(Intent.createChooser(intent, this.loader.post.getString(R.string.p_share)));
    }
  }
}
