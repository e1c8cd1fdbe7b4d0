/*
 * An event with no payload; its only member is its name, the class's simple name.
 */
package com.obnomex.baseapp.events;

public class EventOnlineArticleShareRequest {
	public static final String EV_NAME = EventOnlineArticleShareRequest.class.getSimpleName();

}
