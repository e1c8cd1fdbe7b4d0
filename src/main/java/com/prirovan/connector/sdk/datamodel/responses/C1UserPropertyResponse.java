package com.prirovan.connector.sdk.datamodel.responses;

/**
 * {"name", "value"}
 */
public class C1UserPropertyResponse {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
