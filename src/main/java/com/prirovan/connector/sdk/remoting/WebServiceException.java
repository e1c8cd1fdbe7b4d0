package com.prirovan.connector.sdk.remoting;

/**
 * An HTTP error answer: status is the HTTP code, the message holds the error body the server sent
 * (for the C1 services a JSON object with a "description").
 */
public class WebServiceException extends Exception {

    public final int status;

    public WebServiceException(int status, String message) {
        super(message);
        this.status = status;
    }

    @Override
    public String toString() {
        return "WebServiceException{status=" + status + ", message=" + getMessage() + "}";
    }
}
