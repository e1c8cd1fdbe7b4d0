package com.obnomex.baseapp.events;

/**
 * Event that requests to restore purchases.
 */

public class EventRestorePurchases {

    /**
     * The event name follows the class name; renaming the class changes it.
     */
    public static final String EV_NAME = EventRestorePurchases.class.getSimpleName();

    public EventRestorePurchases() {

    }
}
