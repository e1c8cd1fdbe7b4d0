package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * A named property of a user or tracking id: {"name", "value"}.
 */
public class UserPropertyParameterInfo {

    private String name;
    private String value;

    public UserPropertyParameterInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
