/*
 * Reacts to the result of one assign request made during purchase initialization. On an OK status
 * it adds the purchase to the assigned set and persists that set. In every outcome it reports the
 * purchase to the manager's init tracker exactly once, so the tracker can count toward finishing.
 */
package com.prirovan.connector.sdk.controller;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.Set;

/**
 * Update the internal tracking state on async C1 assign API results
 */
class AssignPurchaseCallback implements WebServiceCallback<C1ConnectorPurchaseResponse> {
    /** holds the storage and the init tracker */
    final PurchaseManager manager;
    /** the in-app purchase data to record */
    final Purchase purchase;
    /** the internal set of assigned items */
    final Set<PurchaseIdentity> assignedSet;

    AssignPurchaseCallback(PurchaseManager pm, Purchase purchase, Set<PurchaseIdentity> assignedSet) {
        this.manager = pm;
        this.purchase = purchase;
        this.assignedSet = assignedSet;
    }

    @Override
    public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse response) {
        C1Logger.verbose("#INIT assigned purchase: " + purchase.getSku() + " as: " + response.getPurchase_id());
        if (status == ApiResponseStatus.OK) {
            // add to assigned purchases
            synchronized (manager) {
                // The set is shared with the other callbacks of the same init run, so adding and
                // writing under the manager's lock keeps one write from dropping another's entry.
                assignedSet.add(new PurchaseIdentity(purchase));
                manager.store.writePurchaseSet("assigned_purchases", assignedSet);
            }
        }
        // Runs for any success status, not only OK, so a non-OK answer still counts as done for
        // the tracker.
        manager.initTracker.trackAcknowledged(purchase);
    }

    @Override
    public void onCancel() {
        manager.initTracker.trackRestored(purchase);
    }

    @Override
    public void onFailure(Exception exception) {
        C1Logger.error("#INIT assign Error");
        manager.initTracker.trackRestored(purchase);
    }
}
