/*
 * An immutable event telling whether a consent-managed library is active. ConsentManager posts it
 * for BATCH from checkTrackersState.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.cmp.ConsentManager;

public class EventCMPLibraryStateChanged {

    /**
     * Uses the simple class name, so the event name always matches the class name.
     */
    public static final String EV_NAME = EventCMPLibraryStateChanged.class.getSimpleName();

    public final ConsentManager.LIB_TYPE libType;
    public final boolean isActive;


    public EventCMPLibraryStateChanged(ConsentManager.LIB_TYPE libType, boolean isActive) {
        this.libType = libType;
        this.isActive = isActive;
    }

    @Override
    public String toString() {
        return "EventCMPLibraryStateChanged{" +
                "libType=" + libType +
                ", isActive=" + isActive +
                '}';
    }
}
