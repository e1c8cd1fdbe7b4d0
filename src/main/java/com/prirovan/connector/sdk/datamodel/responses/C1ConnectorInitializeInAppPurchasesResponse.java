package com.prirovan.connector.sdk.datamodel.responses;

import java.util.List;

/**
 * Outcome of initialising the in-app purchases: how many owned purchases were found, whether all
 * of them were handled completely, and the SKUs per state.
 */
public class C1ConnectorInitializeInAppPurchasesResponse {

    private int purchasedCount;
    private boolean complete;
    private boolean hasSuccessfulItems;
    private List<String> purchased;
    private List<String> consumed;
    private List<String> pending;
    private List<String> pendingAcknowledge;
    private List<String> acknowledged;
    private List<String> restored;

    public C1ConnectorInitializeInAppPurchasesResponse(int purchasedCount, boolean complete, boolean hasSuccessfulItems, List<String> purchased, List<String> consumed, List<String> pending, List<String> pendingAcknowledge, List<String> acknowledged, List<String> restored) {
        this.purchasedCount = purchasedCount;
        this.complete = complete;
        this.hasSuccessfulItems = hasSuccessfulItems;
        this.purchased = purchased;
        this.consumed = consumed;
        this.pending = pending;
        this.pendingAcknowledge = pendingAcknowledge;
        this.acknowledged = acknowledged;
        this.restored = restored;
    }

    public int getPurchasedCount() {
        return purchasedCount;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean hasSuccessfulItems() {
        return hasSuccessfulItems;
    }
}
