/*
 * Pairs a PDF article with its bookmark state and is posted under the class's simple name.
 */
package com.obnomex.baseapp.events;

import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;

public class EventHasMerk {


    public static final String EV_NAME = EventHasMerk.class.getSimpleName();


    private PdfArticleJson article;
    private boolean bookmarked;

    public EventHasMerk(PdfArticleJson article, boolean bookmarked) {
        this.article = article;
        this.bookmarked = bookmarked;
    }


    public PdfArticleJson getArticle() {
        return article;
    }

    /**
     * Returns the flag given at construction; nothing in the class changes it afterwards.
     */
    public boolean hasBookmark() {
        return bookmarked;
    }

    @Override
    public String toString() {
        return "EventHasMerk{" +
                "article=" + article +
                ", hasBookmark=" + bookmarked +
                '}';
    }
}
