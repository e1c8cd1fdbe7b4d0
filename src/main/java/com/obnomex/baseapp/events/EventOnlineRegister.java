/*
 * Event that carries a text message and an SSO id, both exposed through getters and printed by
 * toString.
 */
package com.obnomex.baseapp.events;

public class EventOnlineRegister {

    public static final String EV_NAME = EventOnlineRegister.class.getSimpleName();

    /**
     * The empty-string defaults are always overwritten by the constructor, so a null argument
     * leaves the field null.
     */
    private String textMessage = "";
    private String ssoId = "";

    public EventOnlineRegister(String textMessage, String ssoId) {
        this.textMessage = textMessage;
        this.ssoId = ssoId;
    }

    public String getSsoId() {
        return ssoId;
    }

    public String getTextMessage() {
        return textMessage;
    }

    @Override
    public String toString() {
        return "EventOnlineRegister{" +
                "textMessage='" + textMessage + '\'' +
                ", ssoId='" + ssoId + '\'' +
                '}';
    }
}
