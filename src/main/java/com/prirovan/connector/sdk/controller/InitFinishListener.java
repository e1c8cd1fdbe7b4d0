package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.logging.C1Logger;

/**
 * Invokes the InitInAppPurchasesListener final callback on onFinished notification
 */
class InitFinishListener implements PurchaseTracker.ThresholdListener {
    /** manager whose purchase initialization is tracked */
    final PurchaseManager manager;

    /**
     * Constructor
     * @param pm reference to internal manager object that holds the init state
     */
    InitFinishListener(PurchaseManager pm) {
        this.manager = pm;
    }

    /**
     * Runs once the tracker counts every purchase as handled.
     */
    @Override
    public void onFinished() {
        // all api calls are done, notify host app and reset the init guard
        synchronized (manager) {
            C1Logger.verbose("#INIT finished purchase initialization");
            // Only an InitInAppPurchasesListener2 gets the response. A plain listener is not
            // called here.
            if (manager.listener != null && manager.listener instanceof InitInAppPurchasesListener2) {
                InitInAppPurchasesListener2 listener = (InitInAppPurchasesListener2) manager.listener;
                listener.onPurchasesInitialized(manager.initTracker.buildResponse());
            }
            // The flag is cleared under the same monitor the guard in initPurchases checks, so a
            // new init can start only after this point.
            manager.initInProgress = false;
        }
    }
}
