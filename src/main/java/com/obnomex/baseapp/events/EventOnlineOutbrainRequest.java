package com.obnomex.baseapp.events;

/**
 * An Outbrain link from an online page, opened in a Custom Tab.
 */
public class EventOnlineOutbrainRequest {

    public static final String EV_NAME = EventOnlineOutbrainRequest.class.getSimpleName();

    private final String url;

    public EventOnlineOutbrainRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "EventOnlineOutbrainRequest{" +
                "url='" + url + '\'' +
                '}';
    }
}
