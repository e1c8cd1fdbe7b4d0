/*
 * Counts distinct SKUs per purchase state and tells a ThresholdListener when the counts reach the
 * configured minimums. buildResponse turns the sets into a response snapshot. Each track method
 * adds a SKU to one set and rechecks the thresholds, so tracking the same SKU twice does not raise
 * a count. All mutators are synchronized on the instance, so calls from different threads are
 * serialized.
 */
package com.prirovan.connector.sdk.controller;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitializeInAppPurchasesResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

class PurchaseTracker
{

    interface ThresholdListener { void onFinished(); }

    private ThresholdListener listener;

    /**
     * Only passed through to buildResponse; notifyIfReady compares against the other three
     * thresholds.
     */
    private int minPurchased;

    private int minPending;

    private int minConsumed;

    private int minAcknowledged;

    private Set<String> purchasedSkus;

    private Set<String> pendingSkus;

    private Set<String> consumedSkus;

    private Set<String> acknowledgedSkus;

    private Set<String> pendingAckSkus;

    private Set<String> restoredSkus;

    /**
     * The parameter order is purchased, consumed, pending, acknowledged, which differs from the
     * field order, so callers must match it.
     */
    PurchaseTracker(int purchasedThreshold, int consumedThreshold, int pendingThreshold, int acknowledgedThreshold, ThresholdListener listener)
    {
        this.minPurchased = purchasedThreshold;
        this.minConsumed = consumedThreshold;
        this.minPending = pendingThreshold;
        this.minAcknowledged = acknowledgedThreshold;

        this.listener = listener;

        purchasedSkus = new HashSet<>();
        consumedSkus = new HashSet<>();
        pendingSkus = new HashSet<>();
        pendingAckSkus = new HashSet<>();
        acknowledgedSkus = new HashSet<>();
        restoredSkus = new HashSet<>();
    }

    synchronized void trackPurchased(Purchase purchase)
    {
        purchasedSkus.add(purchase.getSku());

        notifyIfReady();
    }

    synchronized void trackAcknowledged(Purchase purchase)
    {
        acknowledgedSkus.add(purchase.getSku());

        notifyIfReady();
    }

    synchronized void trackConsumed(Purchase purchase)
    {
        consumedSkus.add(purchase.getSku());

        notifyIfReady();
    }

    synchronized void trackRestored(Purchase purchase)
    {
        restoredSkus.add(purchase.getSku());

        notifyIfReady();
    }

    /**
     * trackPending fills pendingAckSkus, while trackPendingConsumption fills pendingSkus; both
     * sets count toward minPending.
     */
    synchronized void trackPending(Purchase purchase)
    {
        pendingAckSkus.add(purchase.getSku());

        notifyIfReady();
    }

    synchronized void trackPendingConsumption(Purchase purchase)
    {
        pendingSkus.add(purchase.getSku());

        notifyIfReady();
    }

    /**
     * Example: with consumed 2, pending 0 and acknowledged 1, one purchased SKU, one consumed SKU
     * and one acknowledged SKU satisfy all three sums. Nothing resets after firing, so every later
     * track call fires again.
     */
    synchronized void notifyIfReady()
    {
        if((purchasedSkus.size() + consumedSkus.size()) >= minConsumed &&
                (pendingSkus.size() + pendingAckSkus.size()) >= minPending &&
                (acknowledgedSkus.size() + restoredSkus.size()) >= minAcknowledged)
        {
            ((InitFinishListener) listener).onFinished();
        }
    }

    @NonNull
    synchronized C1ConnectorInitializeInAppPurchasesResponse buildResponse()
    {
        // The second constructor argument is true only when the consumed, pending-acknowledgement
        // and restored sets are all empty.
        boolean hasInProgressItems = !consumedSkus.isEmpty() || !pendingAckSkus.isEmpty() || !restoredSkus.isEmpty();
        boolean hasSuccessfulItems = !purchasedSkus.isEmpty() || !pendingSkus.isEmpty() || !acknowledgedSkus.isEmpty();
        return new C1ConnectorInitializeInAppPurchasesResponse(
                minPurchased,
                !hasInProgressItems,
                hasSuccessfulItems,
                new ArrayList(purchasedSkus),
                new ArrayList(consumedSkus),
                new ArrayList(pendingSkus),
                new ArrayList(pendingAckSkus),
                new ArrayList(acknowledgedSkus),
                new ArrayList(restoredSkus)
        );
    }
}
