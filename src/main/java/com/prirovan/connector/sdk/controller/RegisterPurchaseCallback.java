package com.prirovan.connector.sdk.controller;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.Set;

/**
 * Callback for updating internal state on async C1 register API results
 */
class RegisterPurchaseCallback implements WebServiceCallback<C1ConnectorPurchaseResponse> {
    /** for accessing the overall status during init */
    final PurchaseManager manager;
    /** the in-app purchase data to record */
    final Purchase purchase;
    /** reference to the internal set of registered items */
    final Set<PurchaseIdentity> registeredSet;
    /** the stored user id, if any */
    final String sessionToken;
    /** the internal set of assigned items */
    final Set<PurchaseIdentity> assignedSet;

    /**
     * sessionToken holds the stored user id. The sets are the ones init loaded and are shared
     * between callbacks, so changes go under the manager's monitor.
     */
    RegisterPurchaseCallback(PurchaseManager pm, Purchase purchase, Set<PurchaseIdentity> registeredSet,
                             String sessionToken, Set<PurchaseIdentity> assignedSet) {
        this.manager = pm;
        this.purchase = purchase;
        this.registeredSet = registeredSet;
        this.sessionToken = sessionToken;
        this.assignedSet = assignedSet;
    }

    @Override
    public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse response) {
        C1Logger.verbose("#INIT registered purchase: " + purchase.getSku() + " as: " + response.getPurchase_id());
        if (status == ApiResponseStatus.OK) {
            // add to registered purchases
            synchronized (manager) {
                registeredSet.add(new PurchaseIdentity(purchase));
                manager.store.writePurchaseSet("registered_purchases", registeredSet);

                // with a user id or a JWT the purchase counts as assigned as well
                if (!TextUtils.isEmpty(sessionToken) || !TextUtils.isEmpty(manager.connector.getJSONWebToken())) {
                    assignedSet.add(new PurchaseIdentity(purchase));
                    manager.store.writePurchaseSet("assigned_purchases", assignedSet);
                }
            }
        }
        // The tracker is updated whatever the status, so a non-OK result still counts toward
        // finishing init.
        manager.initTracker.trackPendingConsumption(purchase);
        // The same user-id-or-JWT check as above decides whether the purchase counts as
        // acknowledged or only as restored.
        if (!TextUtils.isEmpty(sessionToken) || !TextUtils.isEmpty(manager.connector.getJSONWebToken())) {
            manager.initTracker.trackAcknowledged(purchase);
        } else {
            manager.initTracker.trackRestored(purchase);
        }
    }

    @Override
    public void onCancel() {
        // Cancel and failure are tracked the same way, so init can still finish.
        manager.initTracker.trackPending(purchase);
        manager.initTracker.trackRestored(purchase);
    }

    @Override
    public void onFailure(Exception exception) {
        C1Logger.error("#INIT register Error");
        manager.initTracker.trackPending(purchase);
        manager.initTracker.trackRestored(purchase);
    }
}
