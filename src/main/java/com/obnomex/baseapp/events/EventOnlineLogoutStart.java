/*
 * An event with no payload; its only member is its name, the class's simple name.
 */
package com.obnomex.baseapp.events;

public class EventOnlineLogoutStart {

    public static final String EV_NAME = EventOnlineLogoutStart.class.getSimpleName();



}
