/*
 * The payload for closing the in-app online web view. It can carry a message as text, as a string
 * resource ID or as both, plus the section to start in.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.view.SECTION_TYPES;

public class EventCloseInAppOnlineWeb {

    public static final String EV_NAME = EventCloseInAppOnlineWeb.class.getSimpleName();

    /**
     * Defaults to empty text and resource ID 0, so a receiver can test for 0 to see that no
     * resource was given.
     */
    private String closeMessage = "";
    private int closeMessageResId = 0;
    /**
     * Remains null unless the three-argument constructor supplies it.
     */
    private SECTION_TYPES startSection;

    public EventCloseInAppOnlineWeb() {
    }

    public EventCloseInAppOnlineWeb(String closeMessage) {

        this.closeMessage = closeMessage;
        this.closeMessageResId = 0;
    }

    /**
     * Leaves closeMessage as the empty string and startSection null.
     */
    public EventCloseInAppOnlineWeb(int closeMessageResId) {

        this.closeMessageResId = closeMessageResId;
    }

    /**
     * Stores all three values as given, so both message forms may be set at once.
     */
    public EventCloseInAppOnlineWeb(String closeMessage, int closeMessageResId, SECTION_TYPES startSection) {

        this.closeMessage = closeMessage;
        this.closeMessageResId = closeMessageResId;
        this.startSection = startSection;

    }

    public String getCloseMessage() {
        return closeMessage;
    }

    public int getCloseMessageResId() {
        return closeMessageResId;
    }

    public SECTION_TYPES getStartSection() {
        return startSection;
    }

    @Override
    public String toString() {
        return "EventCloseInAppOnlineWeb{" +
                "closeMessage='" + closeMessage + '\'' +
                ", closeMessageResId=" + closeMessageResId +
                ", startSection=" + startSection +
                '}';
    }
}
