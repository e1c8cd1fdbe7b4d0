package com.prirovan.connector.sdk.controller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

/**
 * Register the purchase payload with the backoffice if acknowledge operation is successful,
 * otherwise track the item as not completed
 */
class AcknowledgeCallback implements BillingManager.AcknowledgeCallback {

    /** ref to internal fn for initializing purchases */
    final PurchaseManager manager;
    /** the item to track and process */
    final Purchase purchase;
    /** the stored user id, if any */
    final String sessionToken;
    /** async reporting of register API */
    final WebServiceCallback callback;

    AcknowledgeCallback(PurchaseManager pm, Purchase purchase, String sessionToken, WebServiceCallback callback) {
        this.manager = pm;
        this.purchase = purchase;
        this.sessionToken = sessionToken;
        this.callback = callback;
    }

    @Override
    public void onAcknowledgeResult(@NonNull BillingResult billingResult, @Nullable Purchase purchase1) {
        // A null purchase or any non-OK code ends this purchase's work here. No register call is
        // made, so the register callback never fires for it.
        if (purchase1 == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            manager.initTracker.trackConsumed(purchase);
            manager.initTracker.trackPending(purchase);
            manager.initTracker.trackRestored(purchase);
        } else {
            C1Logger.verbose("#INIT registering: " + purchase1.getOriginalJson());
            // The tracker is given the original purchase, while the register call uses the data
            // returned by the billing library.
            manager.initTracker.trackPurchased(this.purchase);
            // The register result goes to the RegisterPurchaseCallback built in initPurchases.
            manager.registerPurchase(/*trackingId*/ null, purchase1.getOriginalJson(), purchase1.getSignature(),
                    purchase1.getSku(), this.sessionToken, callback);
        }
    }
}
