/*
 * Requests loading of a web article. Its event name is the fixed string EV_EVENT, not the class
 * name.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.model.WebArticle;

public class EventOnlineArticleLoadRequest {

    public static final String EV_EVENT = "evEventOnlineArticleLoadRequest";
    public WebArticle webArticle;

    public EventOnlineArticleLoadRequest(WebArticle webArticle) {
        this.webArticle = webArticle;
    }
}
