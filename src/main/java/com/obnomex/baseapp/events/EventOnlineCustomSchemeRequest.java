package com.obnomex.baseapp.events;

/**
 * A link from an online page that another app has to open (a PDF or a non-https scheme).
 */
public class EventOnlineCustomSchemeRequest {

    public static final String EV_NAME = EventOnlineCustomSchemeRequest.class.getSimpleName();

    private final String url;

    public EventOnlineCustomSchemeRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "EventOnlineCustomSchemeRequest{" +
                "url='" + url + '\'' +
                '}';
    }
}
