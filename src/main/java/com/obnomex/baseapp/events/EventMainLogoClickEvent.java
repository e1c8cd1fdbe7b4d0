/*
 * Reports a click on the main logo together with the selected StartSectionManager main section. It
 * is posted under the class's simple name.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.logic.StartSectionManager;

public class EventMainLogoClickEvent {

    public static final String EV_NAME = EventMainLogoClickEvent.class.getSimpleName();

    /**
     * This field is protected and not final, so subclasses may replace it after construction.
     */
    protected StartSectionManager.MAIN_SECTIONS selectedSection;

    public EventMainLogoClickEvent(StartSectionManager.MAIN_SECTIONS selectedSection) {
        this.selectedSection = selectedSection;
    }

    public StartSectionManager.MAIN_SECTIONS getSelectedSection() {
        return selectedSection;
    }

    @Override
    public String toString() {
        return "EventMainLogoClickEvent{" +
                "selectedSection=" + selectedSection +
                '}';
    }
}
