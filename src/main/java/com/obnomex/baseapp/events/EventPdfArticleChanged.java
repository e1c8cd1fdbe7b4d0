/*
 * Event that reports the current article PDF page number, set in the constructor and printed by
 * toString.
 */
package com.obnomex.baseapp.events;

public class EventPdfArticleChanged {

    public static final String EV_NAME = EventPdfArticleChanged.class.getSimpleName();

    /**
     * Package-private, so classes in this package can change it after construction.
     */
    int currentArticlePdfPage = 0;

    public EventPdfArticleChanged(int currentArticlePdfPage) {
        this.currentArticlePdfPage = currentArticlePdfPage;
    }

    public int getCurrentArticlePdfPage() {
        return currentArticlePdfPage;
    }

    @Override
    public String toString() {
        return "EventPdfArticleChanged{" +
                "currentArticlePdfPage=" + currentArticlePdfPage +
                '}';
    }
}
