/*
 * Describes an online load error by its message, numeric code and URL. Its name constant is
 * EVENT_NAME rather than EV_NAME.
 */
package com.obnomex.baseapp.events;

public class EventOnlineError {

    public static final String EVENT_NAME = EventOnlineError.class.getSimpleName();

    protected String errorMessage;
    protected int errorCode;
    protected String errorUrl;

    public EventOnlineError(String errorMessage, int errorCode, String errorUrl) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.errorUrl = errorUrl;
    }

    /**
     * Leaves the message and the URL null and the code at 0.
     */
    public EventOnlineError() {

    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    @Override
    public String toString() {
        // Wraps the numeric code in quotes, the same way as the two strings.
        return "EventOnlineError{" +
                "errorMessage='" + errorMessage + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorUrl='" + errorUrl + '\'' +
                '}';
    }
}
