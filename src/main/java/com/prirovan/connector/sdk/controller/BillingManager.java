/*
 * Wraps the Play Billing client for subscription purchases and reports results to an owner through
 * FailureListener and to an optional InitInAppPurchasesListener. connect creates the client and
 * starts the connection. On a successful setup, stateListener notifies the listener and calls
 * initPurchases. launchPurchaseFlow clears stored assignments for the SKU, saves the developer
 * payload, then queries SKU details and launches the flow. Results arrive in onPurchasesUpdated,
 * which hands each purchase to handleRecentPurchase, which may in turn call acknowledgePurchase.
 * billingClient is the shared state; it is null before connect and after a disconnect.
 */
package com.prirovan.connector.sdk.controller;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler to Billing Library.
 */
class BillingManager implements PurchasesUpdatedListener
{

    /**
     * Used only to create the billing client in connect.
     */
    private Context context;

    /**
     * Holds the assigned-purchase set and the per-SKU developer payloads that launchPurchaseFlow
     * writes before a purchase starts.
     */
    private PurchaseStorage storage;

    /**
     * May be null; every use here is guarded. It receives connection events and setup failures.
     */
    private InitInAppPurchasesListener listener;

    /**
     * Null until connect runs, and set back to null by disconnect or by a service disconnection;
     * isBillingReady checks for null before isReady.
     */
    private BillingClient billingClient;

    /**
     * Used without a null check, so the owner must supply one; it routes failures, setup
     * completion and new purchases back to the owner.
     */
    private FailureListener failureListener;

    /**
     * Receives purchase failures and forwards billing events back to the controller.
     */
    interface FailureListener
    {
        /**
         * code is one of the PurchaseController error constants, such as
         * ERROR_CODE_PURCHASE_FAILED or ERROR_CODE_BILLING_SERVICE_UNAVAILABLE.
         */
        void onFailure(int code, String message);

        /**
         * Invoked after billing setup returns OK, so the owner can process purchases the user
         * already holds.
         */
        void initPurchases();

        /**
         * Invoked once for each purchase delivered by a successful onPurchasesUpdated.
         */
        void handleRecentPurchase(Purchase purchase);
    }

    BillingManager(
            Context context,
            PurchaseStorage storage,
            InitInAppPurchasesListener listener,
            FailureListener failureListener
    )
    {
        this.context = context;
        this.storage = storage;
        this.listener = listener;
        this.failureListener = failureListener;
    }


    /**
     * Passed to startConnection in connect; its callbacks decide whether the owner is told the
     * service is up or has failed.
     */
    private BillingClientStateListener stateListener = new BillingClientStateListener(){
        @Override
        public void onBillingServiceDisconnected()
        {
            C1Logger.verbose("InAppBilling disconnected");
            // Ending and dropping the client makes the next connect build a new client instead of
            // reusing the disconnected one.
            if (billingClient != null)
            {
                billingClient.endConnection();
                billingClient = null;
            }
            if (listener != null)
            {
                // Listeners that implement InitInAppPurchasesListener3 get a dedicated disconnect
                // callback; all others receive it as a failure.
                if (listener instanceof InitInAppPurchasesListener3)
                {
                    ((InitInAppPurchasesListener3) listener).onPurchaseServiceDisconnected();
                }
                else
                {
                    listener.onFailure(new Exception("Purchase service disconnected."));
                }
            }
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult){
            int responseCode = billingResult.getResponseCode();
            C1Logger.info(
                    "Connected BillingClient (Response Code " + responseCode + ")");
            // Only OK starts purchase processing; any other code goes to listener.onFailure, and
            // initPurchases is not called.
            if (responseCode == BillingClient.BillingResponseCode.OK)
            {
                if (listener != null)
                    listener.onPurchaseServiceConnected();
                // Runs even when listener is null, so owned purchases are processed after every
                // successful setup.
                failureListener.initPurchases();
            }
            else if (listener != null)
            {
                listener.onFailure(new Exception("Billing setup failed with code: " + responseCode));
            }
        }
    };

    /**
     * Gets all the current subscriptions for the user
     * @return A map of SKUs and purchased items
     */
    Map<String, PurchasedItem> getPurchasedItems()
    {
        // The empty map returned when the client is not ready or the query's response code is not
        // OK.
        Map<String, PurchasedItem> purchasedItems = new HashMap<>();

        if ( ! billingClient.isReady())
        {
            C1Logger.verbose("In app billing client not ready");
            return purchasedItems;
        }

        // This query is used only for its response code; the purchases that are mapped come from
        // the separate queryPurchases call below.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        int responseCode = purchasesResult.getBillingResult().getResponseCode();
        if ( responseCode != BillingClient.BillingResponseCode.OK)
        {
            C1Logger.verbose("Error requesting purchased items (Response Code " + responseCode + ")");
            return purchasedItems;
        }

        List<Purchase> purchases = queryPurchases();
        // Keyed by SKU, so if two purchases share a SKU, the later one in the list replaces the
        // earlier.
        Map<String, PurchasedItem> itemMap = new HashMap<>();
        for(Purchase item : purchases)
        {
            String sku = item.getSku();
            String data = item.getOriginalJson();
            String signature = item.getSignature();

            // Create the item to store
            PurchasedItem itemToStore = new PurchasedItem(sku, data, signature);

            // Add it the item to the map
            itemMap.put(sku, itemToStore);

        }

        return itemMap;
    }

    /**
     * Query for any active subscriptions for the current user
     * @return the purchases, or null if billing is not ready
     */
    List<Purchase> queryPurchases()
    {
        // Returns null, not an empty list, when the client is missing or not ready, so callers
        // must handle null.
        if ( ! isBillingReady())
        {
            return null;
        }

        // Only subscriptions are queried, so other product types are never returned.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        return purchasesResult.getPurchasesList();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
    {
        C1Logger.info("[onPurchasesUpdated] with code: " + "(" + billingResult.getResponseCode() + ")");

        // Success needs both an OK code and a non-null list; an OK code with a null list takes the
        // failure branch.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                purchases != null)
        {
            C1Logger.info("[onPurchasesUpdated] processing: " + purchases.size() + " purchases");

            for (Purchase purchase : purchases)
            {
                failureListener.handleRecentPurchase(purchase);
            }
        }
        else
        {
            C1Logger.verbose("[onPurchasesUpdated] Error on purchase request (" + billingResult.getResponseCode() + ")");
            String failureMessage = "[onPurchasesUpdated]" +
                    " failed with BillingResponseCode: " +
                    "(" + billingResult.getResponseCode() + ")" +
                    " and message: " + billingResult.getDebugMessage();
            // For example, code 7 gives "[onPurchasesUpdated] failed with BillingResponseCode: (7)
            // and message: " followed by the library's debug message.
            failureListener.onFailure(PurchaseController.ERROR_CODE_PURCHASE_FAILED, failureMessage);
        }
    }

    /**
     * Three cases: with no client, a new one is built and connected; with a ready client, the
     * listener is told immediately; with a client that exists but is not ready, nothing happens
     * and stateListener reports later.
     */
    void connect()
    {
        if(billingClient == null)
        {
            // Passes this as the PurchasesUpdatedListener, so purchase-flow outcomes come back
            // through onPurchasesUpdated.
            billingClient = BillingClientFactory.createBillingClient(context, this);
            billingClient.startConnection(stateListener);
        }
        else if(billingClient.isReady())
        {
            if(listener != null)
            {
                listener.onPurchaseServiceConnected();
            }
        }
    }

    boolean isBillingReady()
    {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * The callback fires asynchronously from the billing library; on OK, a null details list
     * becomes an empty list, and any other code becomes an exception.
     */
    void querySkuDetails(List<String> skuItems, WebServiceCallback<List<SkuDetails>> callback)
    {
        if (billingClient.isReady())
        {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuItems)
                    .setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(
                    params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(
                                @NonNull BillingResult billingResult,
                                List<SkuDetails> skuDetailsList
                        )
                        {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                callback.onSuccess(
                                        ApiResponseStatus.OK,
                                        skuDetailsList == null ? new ArrayList<>() : skuDetailsList);
                            else
                                callback.onFailure(new Exception("[queryAvailableSubscriptions] failed with code: (" + billingResult.getResponseCode() + ")"));
                        }
                    }
            );

        }
        else
            callback.onFailure(new Exception("Billing client unavailable"));
    }

    /**
     * The outcome is not reported here. Readiness and SKU-detail failures go to failureListener; a
     * completed flow arrives later in onPurchasesUpdated.
     */
    void launchPurchaseFlow(Activity activity, String sku, String developerPayload)
    {
        if ( ! isBillingReady())
        {
            String message = "[makePurchase] In app billing service not available";
            C1Logger.verbose(message);
            failureListener.onFailure(PurchaseController.ERROR_CODE_BILLING_SERVICE_UNAVAILABLE, "makePurchase] BillingClient not available");
            return;
        }

        // get all the assigned purchases
        Set<PurchaseIdentity> assignedItems = storage.readPurchaseSet(PurchaseController.ASSIGNED_PURCHASES);
        // remove any items that have the same skuItem value
        Set<PurchaseIdentity> updatedAssignedPurchases = new HashSet<>();
        // Rebuilds the assigned set without any entry whose product id equals sku; entries for
        // other products are kept.
        for (PurchaseIdentity item : assignedItems)
        {
            if ( ! item.getProductId().equals(sku))
            {
                // only add items that dont match the skuItem
                updatedAssignedPurchases.add(item);
            }
        }
        // save items back to disk
        storage.writePurchaseSet(PurchaseController.ASSIGNED_PURCHASES, updatedAssignedPurchases);
        // Saved before the flow starts so handleRecentPurchase can look up the payload by SKU when
        // it acknowledges; a null payload removes any earlier entry for the SKU.
        storage.saveDeveloperPayload(sku, developerPayload);

        // start the purchase flow
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(
                params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            @NonNull BillingResult billingResult,
                            List<SkuDetails> skuDetailsList
                    )
                    {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK)
                        {
                            // An OK response with no details still counts as a failure, because
                            // there is nothing to build the flow from.
                            if (skuDetailsList == null || skuDetailsList.isEmpty())
                            {
                                String message = "[makePurchase] failed to query: " + sku;
                                failureListener.onFailure(PurchaseController.ERROR_CODE_PURCHASE_FAILED, message);
                                return;
                            }
                            C1Logger.verbose("[makePurchase] start flow for: " + sku + " stored payload: " + developerPayload);
                            // Only one SKU was requested, so the first details entry is the one
                            // used.
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();

                            billingClient.launchBillingFlow(activity, flowParams);
                        }
                        else
                        {
                            String message = "[makePurchase]" +
                                    " failed to query SkuDetails with BillingResponseCode: " +
                                    "(" + responseCode + ")" +
                                    " and message: " + billingResult.getDebugMessage();
                            failureListener.onFailure(PurchaseController.ERROR_CODE_PURCHASE_FAILED, message);
                        }
                    }
                }
        );
    }

    /**
     * On OK, it re-queries subscriptions and calls back once for each purchase whose order id
     * matches, passing that fresh Purchase instead of the argument. If none matches, the callback
     * is not invoked.
     */
    void acknowledgePurchase(Purchase purchase, String developerPayload, AcknowledgeCallback callback)
    {
        if(!isBillingReady())
        {
            // A response code of -1 is built locally to signal "not ready", with no purchase
            // attached.
            callback.onAcknowledgeResult(BillingResult.newBuilder().setResponseCode(-1).build(), null);
            return;
        }

        AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder =
                AcknowledgePurchaseParams.newBuilder();
        // The payload is optional and is only attached when one was stored for the SKU.
        if (developerPayload != null)
        {
            acknowledgePurchaseParamsBuilder.setDeveloperPayload(developerPayload);
        }
        acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
        AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();


        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
                    {
                        C1Logger.verbose("[acknowledgePurchase]" +
                                " acknowledged purchase: " + purchase.getSku() +
                                " with payload: " + developerPayload +
                                " success: " + (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) +
                                " responseCode: " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            List<Purchase> updatedPurchases = queryPurchases();
                            for (Purchase updatedPurchase : updatedPurchases)
                            {
                                if (purchase.getOrderId().equals(updatedPurchase.getOrderId()))
                                {
                                    callback.onAcknowledgeResult(billingResult, updatedPurchase);
                                }
                            }
                        }
                        else
                        {
                            // Any non-OK result is passed on with a null purchase, which the owner
                            // treats as an acknowledge failure.
                            callback.onAcknowledgeResult(billingResult, null);
                        }
                    }
                });
    }

    /**
     * Ends the connection and drops the client; calling it again does nothing, and a later connect
     * builds a new client.
     */
    void disconnect()
    {
        if(billingClient != null)
        {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Receives the acknowledge outcome. updatedPurchase is non-null only on the OK path, after
     * re-querying.
     */
    interface AcknowledgeCallback
    {
        void onAcknowledgeResult(
                @NonNull BillingResult result,
                @Nullable Purchase updatedPurchase
        );
    }
}
