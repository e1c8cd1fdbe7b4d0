/*
 * Event with no data; EV_NAME holds its simple class name.
 */
package com.obnomex.baseapp.events;

public class EventSSOGpSubscriptionSuccess {

    public static final String EV_NAME = EventSSOGpSubscriptionSuccess.class.getSimpleName();

    public EventSSOGpSubscriptionSuccess() {

    }
}
