/*
 * Event that names which main section to show, as a SECTION_TYPES value fixed in the constructor
 * and printed by toString.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.view.SECTION_TYPES;

public class EventShowMainSection {

    public static final String EV_NAME = EventShowMainSection.class.getSimpleName();

    /**
     * Package-private and non-final, so code in the same package can change it.
     */
    SECTION_TYPES sectionType;

    public EventShowMainSection(SECTION_TYPES type) {
        this.sectionType = type;
    }

    public SECTION_TYPES getSectionType() {
        return sectionType;
    }

    @Override
    public String toString() {
        return "EventShowMainSection{" +
                "sectionType=" + sectionType +
                '}';
    }
}
