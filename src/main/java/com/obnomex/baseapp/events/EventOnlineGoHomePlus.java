/*
 * An event with no payload; its only member is its name, the class's simple name.
 */
package com.obnomex.baseapp.events;

public class EventOnlineGoHomePlus {

    public static final String EV_NAME = EventOnlineGoHomePlus.class.getSimpleName();

}
