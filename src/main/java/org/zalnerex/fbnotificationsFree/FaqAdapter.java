package org.zalnerex.fbnotificationsFree;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.zalnerex.fbnotificationsFree.database.FeedEntry;

/**
 * Builds a fresh row every call; rows matching the highlighted topic are red and have links.
 */
final class FaqAdapter extends ArrayAdapter<FeedEntry> {
    final FaqList faqList;
    private ArrayList<FeedEntry> items = null;

    public FaqAdapter(FaqList faqList, Context context, ArrayList<FeedEntry> arrayList) {
        super(context, 0, arrayList);
        this.faqList = faqList;
        this.items = arrayList;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        boolean z = true;
        FeedEntry feedEntry = this.items.get(i);
        View inflate = ((LayoutInflater) this.faqList.getSystemService("layout_inflater")).inflate(R.layout.faqitem, null);
        ImageView imageView = (ImageView) inflate.findViewById(R.id.FaqIcon);
        TextView textView = (TextView) inflate.findViewById(R.id.FaqTopText);
        // When bannedHighlight is set, titles containing BANNED or BANNATO are highlighted,
        // otherwise titles containing authorizing or autorizzare.
        if (!this.faqList.bannedHighlight ? !(feedEntry.getKey().contains("authorizing") || feedEntry.getKey().contains("autorizzare")) : !(feedEntry.getKey().contains("BANNED") || feedEntry.getKey().contains("BANNATO"))) {
            z = false;
        }
        if (z) {
            textView.setTextColor(-65536);
        }
        textView.setText(feedEntry.getKey());
        TextView textView2 = (TextView) inflate.findViewById(R.id.FaqBottomText);
        if (z) {
            // Only the help address is wrapped in a link before parsing as HTML.
            textView2.setText(Html.fromHtml(feedEntry.getValue().replace("http://help.example/authhelp.html", "<a href=\"http://help.example/authhelp.html\">http://help.example/authhelp.html</a>")));
            textView2.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView2.setText(feedEntry.getValue());
        }
        // Enabled entries show the answer; others keep it hidden.
        if (feedEntry.isEnabled()) {
            imageView.setImageResource(R.drawable.ic_menu_add);
            textView2.setVisibility(0);
        } else {
            imageView.setImageResource(R.drawable.ic_menu_more);
            textView2.setVisibility(8);
        }
        return inflate;
    }
}
