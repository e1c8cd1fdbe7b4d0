/*
 * Carries a deep-link URL and the section it should open in, under the class's simple name.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.view.SECTION_TYPES;

public class EventOnlineDeepLink {

    public static final String EV_NAME = EventOnlineDeepLink.class.getSimpleName();
    private String deepLinkUrl;
    /**
     * ONLINE_HOME applies only with the one-argument constructor. The two-argument constructor
     * overwrites it, even with null.
     */
    private SECTION_TYPES sectionType = SECTION_TYPES.ONLINE_HOME;

    public EventOnlineDeepLink(String deepLinkUrl, SECTION_TYPES sectionType) {
        this.deepLinkUrl = deepLinkUrl;
        this.sectionType = sectionType;
    }

    public EventOnlineDeepLink(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    public SECTION_TYPES getSectionType() {
        return sectionType;
    }

    @Override
    public String toString() {
        return "EventOnlineDeepLink{" +
                "deepLinkUrl='" + deepLinkUrl + '\'' +
                ", sectionType=" + sectionType +
                '}';
    }
}
