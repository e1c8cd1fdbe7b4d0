package com.prirovan.connector.sdk.controller;

/**
 * Told about the connection to the store's billing service.
 */
public interface InitInAppPurchasesListener {

    void onFailure(Exception e);

    void onPurchaseServiceConnected();
}
