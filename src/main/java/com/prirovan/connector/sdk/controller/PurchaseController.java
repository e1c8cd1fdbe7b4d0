package com.prirovan.connector.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseItem;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Entry point for subscription billing. It wires one PurchaseStorage into both the BillingManager
 * and the PurchaseManager workflow, and routes billing events back through failureListener.
 */
public class PurchaseController
{
    public static final String TAG = "PurchaseController";

    @Deprecated public static final int ERROR_CODE_PARSE_PURCHASE = 2;
    public static final int ERROR_CODE_REGISTER_FAILED = 3;
    public static final int ERROR_CODE_BILLING_SERVICE_UNAVAILABLE = 4;
    public static final int ERROR_CODE_PURCHASE_FAILED = 5;
    public static final int ERROR_CODE_ACKNOWLEDGE_FAILED = 40;

    public static final String PURCHASE_PREFERENCES = "com.prirovan.connector.sdk.purchases";
    public static final String PURCHASE_ASSIGNMENT_USER_ID = "purchase_user_id";
    public static final String REGISTERED_PURCHASES = "registered_purchases";
    public static final String ASSIGNED_PURCHASES = "assigned_purchases";
    public static final String PURCHASE_REGISTRATION_TRACKING_ID = "purchase_tracking_id";

    @Deprecated public static final int DEFAULT_PURCHASE_REQUEST_CODE = 1001;

    private PurchaseManager workflow;
    private BillingManager billingManager;

    private PurchaseStorage storage;
    private PurchaseHandler purchaseHandler;

    private boolean paused;
    private boolean purchaseInProgress;

    public PurchaseController(
            C1Connector connector,
            Context context,
            InitInAppPurchasesListener listener,
            PurchaseHandler purchaseHandler
    )
    {
        this.purchaseHandler = purchaseHandler;
        this.storage = new PurchaseStorage(context);
        // failureListener is a field initializer, so it is already set when this constructor body
        // passes it on. Storage must be created before both managers, because they share that
        // instance.
        this.billingManager = new BillingManager(context, storage, listener, failureListener);
        this.workflow = new PurchaseManager(connector, billingManager, storage, listener, purchaseHandler);
    }

    /**
     * Bridges BillingManager events back into this controller, so they reach the purchase handler
     * and the workflow.
     */
    private BillingManager.FailureListener failureListener = new BillingManager.FailureListener(){
        @Override
        public void onFailure(int code, String message)
        {
            // With no purchase handler, failures reported here are dropped.
            if (purchaseHandler != null)
            {
                purchaseHandler.onPurchaseFailure(code, message);
            }
        }

        @Override
        public void initPurchases()
        {
            PurchaseController.this.initPurchases();
        }

        @Override
        public void handleRecentPurchase(Purchase purchase)
        {
            PurchaseController.this.handleRecentPurchase(purchase);
        }
    };

    /**
     * Assign the purchased item specified by the purchase token associated with the Ext User ID
     *
     * @param purchaseToken a unique identifier for the specific purchase.
     * @param extUserId the external user id.
     * @param listener called with the status result of the assignment operation.
     */
    public void assignPurchaseToUser(String purchaseToken, CharSequence extUserId, WebServiceCallback<C1ConnectorPurchaseResponse> listener)
    {
        workflow.assignPurchaseToUser(purchaseToken, extUserId, listener);
    }

    @Deprecated
    public int getPurchaseRequestCode()
    {
        // The request code is no longer used; this always returns -1 and the setter ignores its
        // argument.
        return -1;
    }

    @Deprecated
    public void setPurchaseRequestCode(int requestCode){}

    /**
     * Assign any purchased items previously purchased but never assigned or registered.
     *
     * @param extUserId the external user id to assign the purchased to.
     */
    @Deprecated
    public void assignPurchasesToUser(String extUserId)
    {
        assignPurchasesToUser(extUserId, null);
    }

    public void clearUser()
    {
        this.storage.clearUserId();
    }

    public void init()
    {
        this.billingManager.connect();
    }

    public void initPurchases()
    {
        // queryPurchases returns null while billing is not ready, and that null is handed to the
        // workflow as is.
        workflow.initPurchases(billingManager.queryPurchases());
    }

    public void makePurchase(Activity activity, String sku, String developerPayload)
    {
        billingManager.launchPurchaseFlow(activity, sku, developerPayload);
        // The purchase screen pauses and resumes the activity. This flag makes that one onResume
        // skip the re-query, because results arrive through onPurchasesUpdated. It is set even
        // when the launch reported a failure.
        purchaseInProgress = true;
    }

    /**
     * Perform any cleanup to billing handling process.
     */
    public void onDestroy()
    {
        billingManager.disconnect();
    }

    /**
     * @deprecated this is no longer needed
     */
    @Deprecated
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){ return false;}

    public void onPause()
    {
        paused = true;
    }

    public void onResume()
    {
        // Owned purchases are re-queried after a real pause, unless the resume comes from our own
        // purchase flow or billing is not connected.
        if(paused && !purchaseInProgress && billingManager.isBillingReady())
        {
            initPurchases();
        }
        // Reset on every resume, so each purchase launch suppresses exactly one re-query.
        purchaseInProgress = false;
    }

    @Deprecated
    public List<PurchaseItem> queryAvailablePurchaseItems(ArrayList<String> productIds)
    {
        // Always returns null.
        return null;
    }

    public void queryAvailableSubscriptions(List<String> productIds, WebServiceCallback<List<SkuDetails>> listener)
    {
        this.billingManager.querySkuDetails(productIds, listener);
    }

    /**
     * Query for all the subscriptions currently owned by the user
     */
    @Deprecated
    public Map<String, PurchasedItem> queryPurchasedItems()
    {
        return billingManager.getPurchasedItems();
    }

    public List<Purchase> querySubscriptions()
    {
        // Returns null while billing is not ready.
        return this.billingManager.queryPurchases();
    }

    /**
     * Register a purchase.
     *
     * @param  productId the product id
     * @param  purchaseId the purchase identifier
     * @param  purchaseToken the purchase token
     * @param  data the data blob of the purchase item
     * @param  signature the signature blob from the purchase item
     * @param  listener called with the status result of the register operation.
     */
    public boolean registerPurchase(String productId, String purchaseId, String purchaseToken, String data, String signature, WebServiceCallback<C1ConnectorPurchaseResponse> listener)
    {
        // Variant with a callback and no external user id.
        return workflow.registerPurchaseWithCallback(productId, purchaseId, purchaseToken, data, null, listener);
    }

    /**
     * Assign the purchases previously purchased but never assigned or registered
     *
     * @param extUserId the external user id to assign the purchased to.
     * @param listener called with the status result of the register operation.
     */
    public void assignPurchasesToUser(String extUserId, WebServiceCallback<C1ConnectorAssignPurchasesResponse> listener)
    {
        // The owned purchases may be null if billing is not ready.
        workflow.assignPurchases(extUserId, billingManager.queryPurchases(), listener);
    }

    /**
     * Register a purchase.
     *
     * @param  productId the product id
     * @param  purchaseId the purchase identifier
     * @param  purchaseToken the purchase token
     * @param  data the data blob of the purchase item
     * @param  signature the signature blob from the purchase item
     * @param  extUserId the external user id.
     * @param  listener called with the status result of the register operation.
     */
    public boolean registerPurchase(String productId, String purchaseId, String purchaseToken, String data, String signature, String extUserId, WebServiceCallback<C1ConnectorPurchaseResponse> listener)
    {
        return workflow.registerPurchaseWithCallback(productId, purchaseId, purchaseToken, data, extUserId, listener);
    }

    /**
     * An acknowledged purchase is registered at once. An unacknowledged one is acknowledged first,
     * using the payload stored for its SKU at launch. It is registered only with the refreshed
     * Purchase the acknowledgement returns.
     */
    final void handleRecentPurchase(Purchase purchase)
    {
        C1Logger.verbose("[handleRecentPurchase] You have bought the product: " + purchase.getSku());

        String sku = purchase.getSku();
        boolean acknowledged = purchase.isAcknowledged();
        if(acknowledged)
        {
            C1Logger.verbose("[handleRecentPurchase] purchase: " + sku + " is already acknowledged");
            workflow.registerRecentPurchase(purchase);
        }
        else
        {
            billingManager.acknowledgePurchase(
                    purchase,
                    storage.getDeveloperPayload(sku),
                    new BillingManager.AcknowledgeCallback()
                    {
                        @Override
                        public void onAcknowledgeResult(@NonNull BillingResult result, Purchase purchase)
                        {
                            // A null purchase means either billing was not ready (synthetic code
                            // -1) or the acknowledgement did not succeed.
                            if (purchase != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                workflow.registerRecentPurchase(purchase);
                            }
                            else
                            {
                                if (purchaseHandler != null)
                                {
                                    String message = "[acknowledgePurchase] failed with BillingResponseCode: (" + result.getResponseCode() + ") and message: " + result.getDebugMessage();
                                    purchaseHandler.onPurchaseFailure(ERROR_CODE_ACKNOWLEDGE_FAILED, message);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Register a purchase.
     *
     * @param  productId the product id
     * @param  purchaseId the purchase identifier
     * @param  purchaseToken the purchase token
     * @param  data the data blob of the purchase item
     * @param  signature the signature blob from the purchase item
     */
    public boolean registerPurchase(String productId, String purchaseId, String purchaseToken, String data, String signature)
    {
        // "Quietly" variant: no callback and no external user id.
        return workflow.registerPurchaseQuietly(productId, purchaseId, purchaseToken, data, null);
    }

    /**
     * Register a purchase.
     *
     * @param  productId the product id
     * @param  purchaseId the purchase identifier
     * @param  purchaseToken the purchase token
     * @param  data the data blob of the purchase item
     * @param  signature the signature blob from the purchase item
     * @param  extUserId the external user id.
     */
    public boolean registerPurchase(String productId, String purchaseId, String purchaseToken, String data, String signature, String extUserId)
    {
        return workflow.registerPurchaseQuietly(productId, purchaseId, purchaseToken, data, extUserId);
    }
}
