package com.prirovan.connector.sdk.datamodel.responses;

/**
 * One opt-in of the user: {"key", "value"}.
 */
public class C1ConnectorGetOptInResponse {

    private String key;
    private boolean value;

    public String getKey() {
        return key;
    }

    public boolean isValue() {
        return value;
    }
}
