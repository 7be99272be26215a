/*
 * Builds each row of the FAQ list from a FaqEntry. The question is always shown and the answer
 * only when the entry is expanded, with the icon switching between the two states. The list's
 * bannedHighlight flag chooses which keyword set marks an entry as highlighted. A highlighted
 * question is drawn in red, and its answer is rendered as HTML with a help address turned into a
 * clickable link.
 */
package org.zalnerex.fbnotificationsFree;

import android.content.Context;
import android.graphics.Color;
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

final class FaqAdapter extends ArrayAdapter<FaqEntry> {
    final FaqList faqList;
    private ArrayList<FaqEntry> items = null;

    public FaqAdapter(FaqList faqList, Context context, ArrayList<FaqEntry> faqItems) {
        super(context, 0, faqItems);
        this.faqList = faqList;
        this.items = faqItems;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        boolean highlighted = true;
        FaqEntry faqEntry = this.items.get(position);
        // A fresh row is inflated on every call, so nothing from a previously shown row carries
        // over.
        View row = ((LayoutInflater) this.faqList.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.faqitem, null);
        ImageView imageView = (ImageView) row.findViewById(R.id.FaqIcon);
        TextView questionView = (TextView) row.findViewById(R.id.FaqTopText);
        // With bannedHighlight set, questions containing "BANNED" or "BANNATO" are highlighted;
        // otherwise those containing "authorizing" or "autorizzare" are. Matching is
        // case-sensitive, so "banned" in lower case does not match.
        if (!this.faqList.bannedHighlight ? !(faqEntry.getQuestion().contains("authorizing") || faqEntry.getQuestion().contains("autorizzare")) : !(faqEntry.getQuestion().contains("BANNED") || faqEntry.getQuestion().contains("BANNATO"))) {
            highlighted = false;
        }
        if (highlighted) {
            questionView.setTextColor(Color.RED);
        }
        questionView.setText(faqEntry.getQuestion());
        TextView answerView = (TextView) row.findViewById(R.id.FaqBottomText);
        if (highlighted) {
            // The plain address in the answer is wrapped in an anchor before Html.fromHtml parses
            // it, and the movement method set next makes that anchor respond to taps.
            answerView.setText(Html.fromHtml(faqEntry.getAnswer().replace("http://help.example/authhelp.html", "<a href=\"http://help.example/authhelp.html\">http://help.example/authhelp.html</a>")));
            answerView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            answerView.setText(faqEntry.getAnswer());
        }
        // Expanded entries show the answer; others keep it hidden.
        if (faqEntry.isExpanded()) {
            imageView.setImageResource(R.drawable.ic_menu_add);
            answerView.setVisibility(View.VISIBLE);
        } else {
            imageView.setImageResource(R.drawable.ic_menu_more);
            answerView.setVisibility(View.GONE);
        }
        return row;
    }
}
