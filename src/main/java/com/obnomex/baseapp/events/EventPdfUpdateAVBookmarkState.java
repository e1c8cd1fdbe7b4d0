/*
 * Event with no data; EV_NAME holds its simple class name.
 */
package com.obnomex.baseapp.events;

public class EventPdfUpdateAVBookmarkState {

    public static final String EV_NAME = EventPdfUpdateAVBookmarkState.class.getSimpleName();

    public EventPdfUpdateAVBookmarkState() {
    }
}
