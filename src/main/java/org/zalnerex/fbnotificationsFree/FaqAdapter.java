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

import org.zalnerex.fbnotificationsFree.database.FaqEntry;

/**
 * Builds a fresh row every call; rows matching the highlighted topic are red and have links.
 */
final class FaqAdapter extends ArrayAdapter<FaqEntry> {
    final FaqList faqList;
    private ArrayList<FaqEntry> items = null;

    public FaqAdapter(FaqList faqList, Context context, ArrayList<FaqEntry> arrayList) {
        super(context, 0, arrayList);
        this.faqList = faqList;
        this.items = arrayList;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        boolean z = true;
        FaqEntry feedEntry = this.items.get(i);
        View inflate = ((LayoutInflater) this.faqList.getSystemService("layout_inflater")).inflate(R.layout.faqitem, null);
        ImageView imageView = (ImageView) inflate.findViewById(R.id.FaqIcon);
        TextView textView = (TextView) inflate.findViewById(R.id.FaqTopText);
        // When bannedHighlight is set, titles containing BANNED or BANNATO are highlighted,
        // otherwise titles containing authorizing or autorizzare.
        if (!this.faqList.bannedHighlight ? !(feedEntry.getQuestion().contains("authorizing") || feedEntry.getQuestion().contains("autorizzare")) : !(feedEntry.getQuestion().contains("BANNED") || feedEntry.getQuestion().contains("BANNATO"))) {
            z = false;
        }
        if (z) {
            textView.setTextColor(-65536);
        }
        textView.setText(feedEntry.getQuestion());
        TextView textView2 = (TextView) inflate.findViewById(R.id.FaqBottomText);
        if (z) {
            // Only the help address is wrapped in a link before parsing as HTML.
            textView2.setText(Html.fromHtml(feedEntry.getAnswer().replace("http://help.example/authhelp.html", "<a href=\"http://help.example/authhelp.html\">http://help.example/authhelp.html</a>")));
            textView2.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView2.setText(feedEntry.getAnswer());
        }
        // Expanded entries show the answer; others keep it hidden.
        if (feedEntry.isExpanded()) {
            imageView.setImageResource(R.drawable.ic_menu_add);
            textView2.setVisibility(0);
        } else {
            imageView.setImageResource(R.drawable.ic_menu_more);
            textView2.setVisibility(8);
        }
        return inflate;
    }
}
