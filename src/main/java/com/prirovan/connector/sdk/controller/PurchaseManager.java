package com.prirovan.connector.sdk.controller;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handle in-app purchases and subscriptions by purchase state
 */
class PurchaseManager {

    /** keeps track of progress during init, guards against parallel calls */
    boolean initInProgress;
    /** notify host app when init has finished */
    InitInAppPurchasesListener listener;
    /** if multiple assigns are in progress, track object here */
    private AssignedPurchasesCallbackHelper assignCallbackHelper;
    /** used to register and assign purchases and to read the session state */
    C1Connector connector;
    /** used to acknowledge purchases asynchronously */
    private BillingManager acknowledger;
    /** used during init to track internal progress */
    PurchaseTracker initTracker;
    /** number of pending assign calls */
    private int pendingAssignCount = 0;
    /** track the registered and assigned purchases */
    PurchaseStorage store;
    /** notified about the result of registering a recent purchase */
    private PurchaseHandler handler;

    /**
     * constructor
     * @param c used to register and assign purchases and to read the session state
     * @param a used to acknowledge purchases asynchronously
     * @param s persisted storage layer
     * @param initListener client callback for notifications during init
     * @param ph optional callback notified about the result of registering a recent purchase
     */
    PurchaseManager(C1Connector c, BillingManager a,
                    PurchaseStorage s, InitInAppPurchasesListener initListener, PurchaseHandler ph) {
        this.connector = c;
        this.acknowledger = a;
        this.store = s;
        this.listener = initListener;
        this.handler = ph;
    }

    /**
     * Handle the array of purchase data and associate it with the stable user id (or tracking id otherwise).
     * The developer payload is not passed on; null is sent in its place.<br><br>
     *
     * @param trackingId set this header directly to full override lib behavior
     * @param originalJson receipt data, purchase record as received from billing lib
     * @param signature receipt signature, signature record as received from billing lib
     * @param sku product sku
     * @param developerPayload ignored
     * @param callback standard cb fn
     */
    final boolean registerPurchase(String trackingId, String originalJson, String signature, String sku, String developerPayload,
                             WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        // The developerPayload argument is never forwarded; null always takes its place. The
        // result says whether the request could be built.
        return registerPurchaseWithCallback(trackingId, originalJson, signature, sku, null, callback);
    }

    /**
     * Assign the given purchases that are not assigned yet.
     * @param appSignature key of the stored set of assigned purchases
     * @param purchases purchases to assign
     * @param webServiceCallback standard cb fn, may be null
     */
    void assignPurchases(String appSignature, final List<Purchase> purchases, final WebServiceCallback<C1ConnectorAssignPurchasesResponse> webServiceCallback) {
        // This set grows in the success callbacks below and is written back after each successful
        // assign.
        final Set<PurchaseIdentity> previouslyAssigned = store.loadAssignedPurchases(appSignature);
        C1Logger.verbose("#ASSIGN assignPurchasesToUser Purchases: " + previouslyAssigned.toString());

        // The map is keyed by sku, so purchases that share a sku collapse to one. With two
        // purchases for the same sku, only the later one in the list is assigned.
        Map<String, Purchase> mapPurchases = new HashMap<>();
        for (Purchase purchase : purchases) {
            mapPurchases.put(purchase.getSku(), purchase);
        }

        // get the previously assigned purchases
        final Set<PurchaseIdentity> assigned = store.loadAssignedPurchases(appSignature);
        // minimize the number of purchases we need to assign to the ones that are not already assigned
        List<Purchase> newPurchases = new ArrayList<>();
        // Purchases whose identity is already in the stored set are not sent again.
        for (Purchase p : mapPurchases.values()) {
            if (!assigned.contains(new PurchaseIdentity(p))) {
                newPurchases.add(p);
            }
        }

        // if there are no new purchases, just return immediately with an OK response
        if (newPurchases.isEmpty() && webServiceCallback != null) {
            // Answers at once with an empty id array. Without a callback the method carries on,
            // but with no new purchases the loop below sends nothing.
            webServiceCallback.onSuccess(ApiResponseStatus.OK, new C1ConnectorAssignPurchasesResponse(new String[0]));
            return;
        }

        // The field is replaced on every call. Callbacks read it when they fire, not when they
        // were created.
        assignCallbackHelper = webServiceCallback != null ? new AssignedPurchasesCallbackHelper(newPurchases.size(), webServiceCallback) : null;

        // Counts down on success and on failure. It only drives the "all done" log line.
        pendingAssignCount = newPurchases.size();
        for (final Purchase p : newPurchases) {
            // The purchase token is the value to assign. No tracking id is given.
            assignPurchaseToUser(/*tid*/null, p.getPurchaseToken(), new WebServiceCallback<C1ConnectorPurchaseResponse>() {
                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse response) {
                    // A non-OK status leaves the purchase unrecorded but still counts it down.
                    if (status == ApiResponseStatus.OK) {
                        // add this to the assigned purchases
                        synchronized (PurchaseManager.this) {
                            // Several assign responses may add to this shared set and write it
                            // out, so this runs under the manager's monitor.
                            previouslyAssigned.add(new PurchaseIdentity(p));
                            store.writePurchaseSet("assigned_purchases", previouslyAssigned);
                            if (assignCallbackHelper != null) {
                                assignCallbackHelper.addOnSuccess(response);
                            }
                        }
                    }
                    pendingAssignCount--;
                    if (pendingAssignCount == 0) {
                        C1Logger.verbose("#ASSIGN All done.");
                    }
                }

                @Override
                public void onCancel() {
                    // A cancel only reaches the helper. The pending count is left as it is.
                    if (assignCallbackHelper != null) {
                        assignCallbackHelper.addOnCancel();
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    pendingAssignCount--;
                    C1Logger.error("#ASSIGN Error");
                    if (assignCallbackHelper != null) {
                        assignCallbackHelper.addOnFailure(exception);
                    }
                }
            });
        }
    }

    /**
     * Assign a purchase to the user.
     * This is a thin wrapper on @see com.prirovan.connector.sdk.C1Connector method.<br><br>
     *
     * @param trackingId set this header directly to full override lib behavior
     * @param developerPayload purchase token to assign
     * @param callback standard cb fn
     */
    void assignPurchaseToUser(String trackingId, CharSequence developerPayload,
                              WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        // A PreferencesException is logged and passed to onFailure, so callers only need to watch
        // the callback. On that path callback must not be null.
        try {
            connector.assignPurchasesToUser(trackingId, developerPayload, callback);
        } catch (PreferencesException ex) {
            C1Logger.error("Error registering purchase.", ex);
            callback.onFailure(ex);
        }
    }

    /**
     * Initialize the session: acknowledge, register and assign the purchases
     * that are not yet known as registered or assigned.
     * @param list current set of valid and active purchases
     */
    void initPurchases(List<Purchase> list) {
        // guard against re-initialization
        synchronized (this) {
            // A second call while init runs is dropped. Only InitFinishListener.onFinished clears
            // the flag, so init stays locked until the tracker finishes.
            if (initInProgress) {
                return;
            }
            initInProgress = true;
        }

        // collect the purchases that still need work
        String tid = connector.getTrackingId();
        String userId = connector.getUserId();
        // Registered purchases are looked up by tracking id, assigned ones by user id.
        Set<PurchaseIdentity> registered = store.loadRegisteredPurchases(tid);
        Set<PurchaseIdentity> assigned = store.loadAssignedPurchases(userId);
        // The stored user id may be empty. That decides below whether already registered purchases
        // are assigned or only counted as restored.
        String lastUserId = store.getUserId();
        // excludeKnown returns fresh lists, so adding unacknowledged purchases below leaves the
        // stored sets unchanged.
        List<Purchase> newReg = excludeKnown(list, registered);
        List<Purchase> newAssign = excludeKnown(list, assigned);
        List<Purchase> newAckn = new ArrayList<>();
        // A purchase that is stored as registered and assigned but still unacknowledged ends up in
        // all three lists.
        for (Purchase purchase : list) {
            if (!purchase.isAcknowledged()) {
                newAckn.add(purchase);
                // unacknowledged purchases are always registered again
                if (!newReg.contains(purchase)) {
                    newReg.add(purchase);
                }
                // unacknowledged purchases are always assigned again
                if (!newAssign.contains(purchase)) {
                    newAssign.add(purchase);
                }
            }
        }

        // dump all the debugging info
        C1Logger.verbose("#INIT " + list.size() + " active purchases: " + list.toString());
        C1Logger.verbose("#INIT " + newAckn.size() + " unacknowledged purchases: " + newAckn.toString());
        C1Logger.verbose("#INIT " + registered.size() + " registered purchases: " + registered.toString());
        C1Logger.verbose("#INIT " + assigned.size() + " assigned purchases: " + assigned.toString());

        // init tracker ensures onFinished() callback runs at the right time
        this.initTracker = new PurchaseTracker(
                list.size(), newAckn.size(), newReg.size(), newAssign.size(), new InitFinishListener(this));

        // nothing to acknowledge, register or assign: finish right away
        if (newAckn.isEmpty() && newReg.isEmpty() && newAssign.isEmpty()) {
            // No async call is made on this path, so this is the only way init can end here.
            // Without it initInProgress would stay set.
            this.initTracker.notifyIfReady();
            return;
        }

        // running full init, invoke async calls
        for (Purchase purchase : list) {
            // tracker calls onFinished() once all async calls have returned
            if (newAckn.contains(purchase) || newReg.contains(purchase)) {
                // Every unacknowledged purchase is also in newReg, so this branch runs for exactly
                // the purchases that need registering. Their assigned state is updated by the
                // register callback, not by a separate assign call.
                RegisterPurchaseCallback rpcallback = new RegisterPurchaseCallback(this, purchase, registered, lastUserId, assigned);
                // The purchase is acknowledged first. AcknowledgeCallback then registers it and
                // hands the result to rpcallback.
                if (!purchase.isAcknowledged()) {
                    // async acknowledge before registering
                    C1Logger.verbose("#INIT acknowledge: " + purchase.getOriginalJson());
                    // The developer payload is looked up in storage by sku.
                    acknowledger.acknowledgePurchase(purchase, store.getDeveloperPayload(purchase.getSku()),
                            new AcknowledgeCallback(this, purchase, lastUserId, rpcallback));
                } else {
                    // register purchase
                    C1Logger.verbose("#INIT registering: " + purchase.getOriginalJson());
                    // lastUserId fills the developer payload slot, which registerPurchase replaces
                    // with null.
                    registerPurchase(/*trackingId*/ null, purchase.getOriginalJson(), purchase.getSignature(),
                            purchase.getSku(), lastUserId, rpcallback);
                }
            } else if (!TextUtils.isEmpty(lastUserId) && newAssign.contains(purchase)) {
                // assign purchase, tracker calls onFinished() once all async calls have returned
                AssignPurchaseCallback apcallback = new AssignPurchaseCallback(this, purchase, assigned);
                // Reached only for purchases that are acknowledged and registered but not stored
                // as assigned, and only with a stored user id.
                C1Logger.verbose("#INIT assigning: " + purchase.getOriginalJson());
                assignPurchaseToUser(/*trackingId*/ null, purchase.getPurchaseToken(), apcallback);
            } else if (newAssign.contains(purchase)) {
                // increment the counters for tracker
                initTracker.trackRestored(purchase);
            }
        }
    }

    /**
     * Handle the array of purchase data and associate it with the stable user id (or tracking id otherwise).
     * This is a thin wrapper on @see com.prirovan.connector.sdk.C1Connector method.<br><br>
     *
     * @param trackingId set this header directly to full override lib behavior
     * @param originalJson receipt data, purchase record as received from billing lib
     * @param signature receipt signature, signature record as received from billing lib
     * @param sku product sku
     * @param devPayload app to app payload
     * @param callback callback for request result
     * @return true if the request was sent, false if it could not be built
     */
    boolean registerPurchaseWithCallback(String trackingId, String originalJson, String signature, String sku, String devPayload,
                                         WebServiceCallback callback) {
        try {
            // true means the request was handed to the connector. On false, onFailure has already
            // been called, so the caller must not report the failure again.
            connector.registerPurchase(trackingId, originalJson, signature, sku,
                    devPayload, callback);
            return true;

        } catch (PreferencesException ex) {
            C1Logger.error("Error registering purchase.", ex);
            callback.onFailure(ex);
        }
        return false;
    }

    /**
     * Handle the array of purchase data and associate it with the stable user id (or tracking id otherwise).
     * This is a thin wrapper on @see com.prirovan.connector.sdk.C1Connector method.<br><br>
     *
     * @param trackingId set this header directly to full override lib behavior
     * @param originalJson receipt data, purchase record as received from billing lib
     * @param signature receipt signature, signature record as received from billing lib
     * @param sku product sku
     * @param devPayload app to app payload
     * @return true if the request was sent, false if it could not be built
     */
    boolean registerPurchaseQuietly(String trackingId, String originalJson, String signature, String sku, String devPayload) {
        try {
            // Failures and cancels of the request are not reported. Only a PreferencesException is
            // logged.
            connector.registerPurchase(trackingId, originalJson, signature, sku,
                    devPayload, new LoggingRegisterCallback(this));

            return true;
        } catch (PreferencesException ex) {
            C1Logger.error("Error registering purchase.", ex);
        }
        return false;
    }

    /**
     * Registers one fresh purchase and records it as registered, and also as assigned when a user
     * id or JWT exists. The handler, if any, gets the result.
     */
    void registerRecentPurchase(Purchase purchase) {
        final String storedUserId = store.getUserId();
        // No tracking id is given. The storedUserId passed below as payload is replaced by null in
        // registerPurchase.
        final String tid = null;

        final String sku = purchase.getSku();
        final String purchaseToken = purchase.getPurchaseToken();
        final String json = purchase.getOriginalJson();
        final String signature = purchase.getSignature();
        final String orderId = purchase.getOrderId();

        C1Logger.verbose("[registerRecentPurchase] registering: " + sku);

        // send receipt to backoffice
        registerPurchase(
                tid,
                json,
                signature,
                sku,
                storedUserId,
                new WebServiceCallback() {
                    @Override
                    public void onSuccess(ApiResponseStatus status, Object o) {
                        C1ConnectorPurchaseResponse response = (C1ConnectorPurchaseResponse) o;
                        C1Logger.verbose("[registerRecentPurchase] registered: " + sku);

                        // after the purchase is registered, store the purchase information to the appropriate sets
                        Set<PurchaseIdentity> registeredPurchases = store.readPurchaseSet("registered_purchases");
                        // The identity is built from values read before the request, not from the
                        // response.
                        PurchaseIdentity identity = new PurchaseIdentity(sku, purchaseToken, orderId);
                        registeredPurchases.add(identity);
                        // The sets are read and written under fixed keys, not under a tracking id
                        // or user id.
                        store.writePurchaseSet("registered_purchases", registeredPurchases);

                        // with a user id or a JWT, update the assigned purchases as well
                        if (!TextUtils.isEmpty(storedUserId) || !TextUtils.isEmpty(connector.getJSONWebToken())) {
                            // With a user id or JWT the purchase counts as assigned without a
                            // separate assign call.
                            Set<PurchaseIdentity> assignedPurchases = store.readPurchaseSet("assigned_purchases");
                            assignedPurchases.add(identity);
                            store.writePurchaseSet("assigned_purchases", assignedPurchases);
                        }

                        if (handler != null) {
                            // Success, notify handler
                            handler.onPurchaseSuccess();
                        }

                    }

                    @Override
                    public void onFailure(Exception exception) {
                        if (handler != null) {
                            // Failure and cancel send the same code and message, so the handler
                            // cannot tell them apart.
                            handler.onPurchaseFailure(3, "Register purchase failed");
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (handler != null) {
                            handler.onPurchaseFailure(3, "Register purchase failed");
                        }
                    }
                });
    }

    /**
     * Utility method to remove already processed entries
     * @param list in-app items
     * @param filter already processed items
     * @return remaining new items
     */
    private List<Purchase> excludeKnown(Collection<Purchase> list, Set<PurchaseIdentity> filter) {
        // Keeps the input order. An empty input or an empty filter keeps every purchase, and the
        // result is always a new mutable list.
        List<Purchase> out = new ArrayList<>();
        for (Purchase purchase : list) {
            if (!filter.contains(new PurchaseIdentity(purchase))) {
                out.add(purchase);
            }
        }
        return out;
    }

}
