package com.prirovan.connector.sdk.datamodel;

/**
 * An offer of the store: {"id", "name"}.
 */
public class ApiOffer {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
