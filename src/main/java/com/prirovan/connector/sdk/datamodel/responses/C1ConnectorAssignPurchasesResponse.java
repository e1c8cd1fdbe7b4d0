package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The purchase ids of the purchases that one assign run assigned.
 */
public class C1ConnectorAssignPurchasesResponse {

    private String[] purchase_ids;

    public C1ConnectorAssignPurchasesResponse(String[] purchase_ids) {
        this.purchase_ids = purchase_ids;
    }

    public String[] getPurchase_ids() {
        return purchase_ids;
    }
}
