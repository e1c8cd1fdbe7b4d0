/*
 * Event with no data and, unlike its sibling events, no EV_NAME constant.
 */
package com.obnomex.baseapp.events;

public class EventSSOLogout {

    public EventSSOLogout() {

    }
}
