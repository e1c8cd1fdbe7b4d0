/*
 * Requests a switch to a main section and carries the target SECTION_TYPES. It is posted under the
 * class's simple name.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.view.SECTION_TYPES;

public class EventChangeMainSection {


    public static final String EV_NAME = EventChangeMainSection.class.getSimpleName();

    /**
     * This field is package-private and not final, so classes in this package can change it after
     * construction.
     */
    SECTION_TYPES section;

    public EventChangeMainSection(SECTION_TYPES section) {
        this.section = section;
    }

    public SECTION_TYPES getSection() {
        return section;
    }

    @Override
    public String toString() {
        return "EventChangeMainSection{" +
                "section=" + section +
                '}';
    }
}
