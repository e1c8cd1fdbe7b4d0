/*
 * An event with no payload; its only member is its name, the class's simple name.
 */
package com.obnomex.baseapp.events;

public class EventOnlineGoHome {

    public static final String EV_NAME = EventOnlineGoHome.class.getSimpleName();

}
