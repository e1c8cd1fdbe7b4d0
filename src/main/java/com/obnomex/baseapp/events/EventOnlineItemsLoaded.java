/*
 * Carries the list of online menu items that were loaded. The class defines no event-name
 * constant.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.model.OnlineMenuItem;

import java.util.List;

public class EventOnlineItemsLoaded {

    protected List<OnlineMenuItem> onlineMenuItems;

    public EventOnlineItemsLoaded(List<OnlineMenuItem> onlineMenuItems) {
        this.onlineMenuItems = onlineMenuItems;
    }

    /**
     * Leaves the list null, so receivers of this form get null from the getter.
     */
    public EventOnlineItemsLoaded() {

    }


    public List<OnlineMenuItem> getOnlineMenuItems() {
        return onlineMenuItems;
    }


}
