/*
 * An event with no payload; its only member is its name, the class's simple name.
 */
package com.obnomex.baseapp.events;

public class EventOnlineConsentUpdate {


    public static final String EV_NAME = EventOnlineConsentUpdate.class.getSimpleName();
}
