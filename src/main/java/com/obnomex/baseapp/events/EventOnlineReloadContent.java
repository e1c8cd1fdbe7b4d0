package com.obnomex.baseapp.events;

/**
 * Event to trigger a reload of online content.
 */

public class EventOnlineReloadContent {

    /**
     * The event name follows the class name, so renaming the class changes it.
     */
    public static final String EV_NAME = EventOnlineReloadContent.class.getSimpleName();


}
