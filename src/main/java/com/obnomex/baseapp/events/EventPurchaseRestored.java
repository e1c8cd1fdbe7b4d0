/*
 * Event with no data; EV_NAME holds its simple class name.
 */
package com.obnomex.baseapp.events;

public class EventPurchaseRestored {

    public static final String EV_NAME = EventPurchaseRestored.class.getSimpleName();

    public EventPurchaseRestored() {

    }
}
