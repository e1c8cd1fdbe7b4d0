package com.prirovan.connector.sdk.controller;

/**
 * Told how a purchase made in the app ended; failures carry one of PurchaseController's
 * ERROR_CODE_ constants.
 */
public interface PurchaseHandler {

    void onPurchaseSuccess();

    void onPurchaseFailure(int code, String message);
}
