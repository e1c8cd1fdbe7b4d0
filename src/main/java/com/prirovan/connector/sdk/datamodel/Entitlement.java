package com.prirovan.connector.sdk.datamodel;

/**
 * One entitlement of a user or tracking id: {"entitlement_id"}.
 */
public class Entitlement {

    private String entitlement_id;

    public String getEntitlement_id() {
        return entitlement_id;
    }
}
