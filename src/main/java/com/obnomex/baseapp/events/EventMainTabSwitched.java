/*
 * Reports that the main tab switched to the given section type. The class's simple name serves as
 * the event name.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.view.SECTION_TYPES;

public class EventMainTabSwitched {


    public static final String EV_NAME = EventMainTabSwitched.class.getSimpleName();
    /**
     * Package-private and mutable; here only the constructor assigns it.
     */
    SECTION_TYPES sectionType;

    public EventMainTabSwitched(SECTION_TYPES sectionType) {
        this.sectionType = sectionType;
    }

    public SECTION_TYPES getSectionType() {
        return sectionType;
    }

    @Override
    public String toString() {
        return "EventMainTabSwitched{" +
                "sectionType=" + sectionType +
                '}';
    }
}
