package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the results of several assign calls and reports them once all have arrived: the
 * assigned purchase ids when at least one succeeded, otherwise the first failure (or a cancel).
 */
class AssignedPurchasesCallbackHelper {

    private final int expectedCount;
    private final WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback;

    private final List<String> purchaseIds = new ArrayList<>();
    private Exception firstFailure;
    private int arrived;

    AssignedPurchasesCallbackHelper(int expectedCount, WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback) {
        this.expectedCount = expectedCount;
        this.callback = callback;
    }

    synchronized void addOnSuccess(C1ConnectorPurchaseResponse response) {
        purchaseIds.add(response.getPurchase_id());
        arrived();
    }

    synchronized void addOnCancel() {
        arrived();
    }

    synchronized void addOnFailure(Exception exception) {
        if (firstFailure == null) {
            firstFailure = exception;
        }
        arrived();
    }

    private void arrived() {
        if (++arrived != expectedCount) {
            return;
        }
        if (!purchaseIds.isEmpty()) {
            callback.onSuccess(ApiResponseStatus.OK, new C1ConnectorAssignPurchasesResponse(purchaseIds.toArray(new String[0])));
        } else if (firstFailure != null) {
            callback.onFailure(firstFailure);
        } else {
            callback.onCancel();
        }
    }
}
