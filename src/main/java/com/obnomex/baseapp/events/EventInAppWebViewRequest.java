package com.obnomex.baseapp.events;

/**
 * An outside link from an online page, shown in an in-app web view overlay. Posted under the name
 * "evInAppWebViewRequest".
 */
public class EventInAppWebViewRequest {

    public static final String EV_NAME = "evInAppWebViewRequest";

    public final String url;

    public EventInAppWebViewRequest(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "EventInAppWebViewRequest{" +
                "url='" + url + '\'' +
                '}';
    }
}
