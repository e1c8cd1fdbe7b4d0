package com.prirovan.connector.sdk.remoting;

/**
 * Status handed to WebServiceCallback.onSuccess.
 */
public enum ApiResponseStatus {
    OK,
    NOT_FOUND,
    ERROR;

    /**
     * 2xx gives OK, 404 NOT_FOUND, anything else ERROR.
     */
    public static ApiResponseStatus fromHttpCode(int code) {
        if (code >= 200 && code < 300) {
            return OK;
        }
        return code == 404 ? NOT_FOUND : ERROR;
    }
}
