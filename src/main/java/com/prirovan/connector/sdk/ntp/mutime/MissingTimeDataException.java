package com.prirovan.connector.sdk.ntp.mutime;

/**
 * MuTime has no synced time yet.
 */
public class MissingTimeDataException extends Exception {

    public MissingTimeDataException(String message) {
        super(message);
    }
}
