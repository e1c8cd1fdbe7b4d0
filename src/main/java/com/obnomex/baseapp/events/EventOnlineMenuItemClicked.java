/*
 * Reports a click on an online menu item. Its event name is the fixed string
 * EV_ONLINE_MENU_ITEM_CLICKED.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.model.OnlineMenuItem;

public class EventOnlineMenuItemClicked {

	protected OnlineMenuItem onlineMenuItem;

	public EventOnlineMenuItemClicked(OnlineMenuItem onlineMenuItem) {
		this.onlineMenuItem = onlineMenuItem;
	}

	public OnlineMenuItem getOnlineMenuItem() {
		return onlineMenuItem;
	}

	/**
	 * Leaves the item null, so the getter returns null for events built this way.
	 */
	public EventOnlineMenuItemClicked() {
	}

	public static final String EV_ONLINE_MENU_ITEM_CLICKED = "evOnlineMenuItemClicked";


}
