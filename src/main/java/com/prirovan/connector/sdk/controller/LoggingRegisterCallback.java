/*
 * Fire-and-forget callback for quietly registered purchases: on success it only logs the status
 * name, and it does nothing on failure or cancel.
 */
package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

/**
 * Logs the status of a register call; failures and cancellations are ignored.
 */
class LoggingRegisterCallback implements WebServiceCallback {

    LoggingRegisterCallback(PurchaseManager pm) {
    }

    @Override
    public void onSuccess(ApiResponseStatus status, Object o) {
        C1ConnectorPurchaseResponse response = (C1ConnectorPurchaseResponse) o;
        C1Logger.verbose(status.name());
    }

    /**
     * Nothing is reported on failure; the quiet register caller learns only of a request that
     * could not be built, through its false return.
     */
    @Override
    public void onFailure(Exception exception) {
    }

    @Override
    public void onCancel() {
    }

}
