package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitializeInAppPurchasesResponse;

/**
 * Also told when the owned purchases have been acknowledged, registered and assigned.
 */
public interface InitInAppPurchasesListener2 extends InitInAppPurchasesListener {

    void onPurchasesInitialized(C1ConnectorInitializeInAppPurchasesResponse response);
}
