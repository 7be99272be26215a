package org.zalnerex.fbnotificationsFree;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

/**
 * Click handler that shares the post's link through the system chooser for the send intent.
 */
final class ShareListener
  implements View.OnClickListener
{
  final PostLoader loader;
  private final TextView textView;

  ShareListener(PostLoader paramPostLoader, TextView paramTextView)
  {
    this.loader = paramPostLoader;
    this.textView = paramTextView;
  }

  @Override
  public final void onClick(View paramView)
  {
    // The holder's link wins; the notification's link is only the fallback.
    String str = this.loader.post.postHolder.getLink();
    if (str == null) {
      str = this.loader.post.post.getLink();
    }
    // When neither source has a link, the click does nothing and no chooser opens.
    if (str != null)
    {
      if (this.loader.post.postHolder.getMessage() != null)
        this.loader.post.postHolder.getMessage();
      else if (this.loader.post.postHolder.getDescription() != null)
        this.loader.post.postHolder.getDescription();
      else
        this.textView.getText().toString();
      // Only the link goes into the text extra; the chooser title comes from p_share.
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/*");
      localIntent.putExtra("android.intent.extra.TEXT", str);
      this.loader.post.startActivity(Intent.createChooser(localIntent, this.loader.post.getString(R.string.p_share)));
    }
  }
}
