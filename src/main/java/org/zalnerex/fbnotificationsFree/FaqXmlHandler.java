package org.zalnerex.fbnotificationsFree;

import java.util.ArrayList;

import org.zalnerex.fbnotificationsFree.database.FaqEntry;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects question and answer pairs per item, checking both qualified and local names since the
 * parser may fill only one.
 */
final class FaqXmlHandler extends DefaultHandler {
    final FaqList faqList;
    public ArrayList<FaqEntry> items = null;
    private String question = null;
    private String answer = null;
    private boolean inQuestion = false;
    private boolean inAnswer = false;

    FaqXmlHandler(FaqList faqList) {
        this.faqList = faqList;
    }

    @Override
    public final void startElement(String str, String str2, String str3, Attributes attributes) {
        if ((str3 != null && str3.equals("item")) || (str2 != null && str2.equals("item"))) {
            this.question = null;
            this.answer = null;
        } else if ((str3 != null && str3.equals("question")) || (str2 != null && str2.equals("question"))) {
            this.inQuestion = true;
            this.question = null;
        } else if ((str3 == null || !str3.equals("answer")) && (str2 == null || !str2.equals("answer"))) {
        } else {
            this.inAnswer = true;
            this.answer = null;
        }
    }

    @Override
    public final void characters(char[] cArr, int i, int i2) {
        String str = new String(cArr, i, i2);
        if (this.inQuestion) {
            if (this.question == null) {
                this.question = str;
            } else {
                this.question = String.valueOf(this.question) + str;
            }
        } else if (!this.inAnswer) {
        } else {
            if (this.answer == null) {
                this.answer = str;
            } else {
                this.answer = String.valueOf(this.answer) + str;
            }
        }
    }

    @Override
    public final void endElement(String str, String str2, String str3) {
        if ((str3 != null && str3.equals("item")) || (str2 != null && str2.equals("item"))) {
            FaqEntry feedEntry = new FaqEntry();
            // An item without a question or answer leaves its field null and makes trim throw.
            feedEntry.setQuestion(this.question.trim());
            feedEntry.setAnswer(this.answer.trim());
            // The list stays null until the first item, so an empty feed leaves it null.
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            this.items.add(feedEntry);
        } else if ((str3 != null && str3.equals("question")) || (str2 != null && str2.equals("question"))) {
            this.inQuestion = false;
        } else if ((str3 == null || !str3.equals("answer")) && (str2 == null || !str2.equals("answer"))) {
        } else {
            this.inAnswer = false;
        }
    }
}
