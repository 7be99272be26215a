/*
 * SAX handler that turns FAQ XML into a list of FaqEntry objects. An opening question or answer
 * element sets its flag and clears its text, and characters appends text while a flag is set.
 * Closing an item trims both texts into a new entry. items stays null until the first item closes,
 * so a document without items leaves it null.
 */
package org.zalnerex.fbnotificationsFree;

import java.util.ArrayList;

import org.zalnerex.fbnotificationsFree.database.FaqEntry;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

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
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Both qName and localName are checked, so elements are recognised whether or not the
        // parser is namespace aware.
        if ((qName != null && qName.equals("item")) || (localName != null && localName.equals("item"))) {
            this.question = null;
            this.answer = null;
        } else if ((qName != null && qName.equals("question")) || (localName != null && localName.equals("question"))) {
            this.inQuestion = true;
            this.question = null;
        } else if ((qName == null || !qName.equals("answer")) && (localName == null || !localName.equals("answer"))) {
        } else {
            this.inAnswer = true;
            this.answer = null;
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        String text = new String(ch, start, length);
        if (this.inQuestion) {
            if (this.question == null) {
                this.question = text;
            } else {
                this.question = this.question + text;
            }
        } else if (!this.inAnswer) {
        } else {
            if (this.answer == null) {
                this.answer = text;
            } else {
                this.answer = this.answer + text;
            }
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        if ((qName != null && qName.equals("item")) || (localName != null && localName.equals("item"))) {
            FaqEntry faqEntry = new FaqEntry();
            // Each item must contain a question and an answer, because both are trimmed here
            // without a null check. They are reset only when the next item opens.
            faqEntry.setQuestion(this.question.trim());
            faqEntry.setAnswer(this.answer.trim());
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            this.items.add(faqEntry);
        } else if ((qName != null && qName.equals("question")) || (localName != null && localName.equals("question"))) {
            this.inQuestion = false;
        } else if ((qName == null || !qName.equals("answer")) && (localName == null || !localName.equals("answer"))) {
        } else {
            this.inAnswer = false;
        }
    }
}
