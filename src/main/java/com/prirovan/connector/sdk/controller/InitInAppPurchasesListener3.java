package com.prirovan.connector.sdk.controller;

/**
 * Also told when the billing service disconnects, instead of getting that as a failure.
 */
public interface InitInAppPurchasesListener3 extends InitInAppPurchasesListener2 {

    void onPurchaseServiceDisconnected();
}
