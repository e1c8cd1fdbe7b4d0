package com.prirovan.connector.sdk.exception;

/**
 * Thrown by the connector when the user model lacks a stored value that a call needs, for example
 * a service ticket without a global session.
 */
public class PreferencesException extends Exception {

    public PreferencesException(String message) {
        super(message);
    }
}
