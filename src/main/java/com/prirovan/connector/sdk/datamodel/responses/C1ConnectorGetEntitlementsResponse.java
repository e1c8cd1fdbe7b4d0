package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.datamodel.Entitlement;

/**
 * {"entitlements": [{"entitlement_id"}, ...]}
 */
public class C1ConnectorGetEntitlementsResponse {

    private Entitlement[] entitlements;

    public Entitlement[] getEntitlements() {
        return entitlements;
    }
}
