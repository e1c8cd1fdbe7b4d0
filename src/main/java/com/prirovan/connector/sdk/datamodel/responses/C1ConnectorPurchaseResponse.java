package com.prirovan.connector.sdk.datamodel.responses;

/**
 * A registered or assigned purchase: {"purchase_id"}.
 */
public class C1ConnectorPurchaseResponse {

    private String purchase_id;

    public String getPurchase_id() {
        return purchase_id;
    }
}
