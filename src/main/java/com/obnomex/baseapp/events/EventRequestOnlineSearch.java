/*
 * Event that carries a search URL, set in the constructor; the field is protected, so subclasses
 * can replace it.
 */
package com.obnomex.baseapp.events;

public class EventRequestOnlineSearch {

    public static final String EV_NAME = EventRequestOnlineSearch.class.getSimpleName();

    protected String searchUrl;

    public EventRequestOnlineSearch(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

}
