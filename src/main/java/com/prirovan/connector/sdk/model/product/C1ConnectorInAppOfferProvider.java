/*
 * Keeps the app's in-app offers in memory, fills them with Play Billing subscription details and
 * persists them as JSON in private SharedPreferences. A refresh asks the web service for offers
 * and stores them. It then queues a sync that waits for a billing connection, queries SkuDetails
 * for the offer identifiers, rebuilds the list from the answer and reports it to refreshListener.
 * If the web request fails, the in-memory or cached list is reported instead. Billing work goes
 * through runWhenBillingReady, which connects lazily and queues callbacks under billingLock until
 * setup finishes; the offer list is read and written under offersLock.
 */
package com.prirovan.connector.sdk.model.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.controller.BillingClientFactory;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRefreshStoreProductResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.remoting.WebServiceException;
import com.prirovan.connector.sdk.util.ModelPrinter;
import com.prirovan.connector.sdk.web.NetworkSecurity;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class C1ConnectorInAppOfferProvider implements PurchasesUpdatedListener {
    private C1ConnectorSettings settings;
    private Context context;
    /**
     * Holds both the persisted offer JSON and the comparison string used by hasOffersChanged.
     */
    private SharedPreferences preferences;
    private WebService webService;

    /**
     * Null means not loaded yet; the list is replaced by web results, the cache or
     * mergeSkuDetails, always under offersLock.
     */
    private List<C1ConnectorInAppOffer> inAppOffers;

    /**
     * Package-private so the nested callbacks can query it; null until the first
     * runWhenBillingReady, and reset to null on disconnect so the next call builds a new client.
     */
    BillingClient billingClient;
    /**
     * Drains pendingCallbacks once billing either connects or drops, holding billingLock so no
     * callback can be queued in the middle of a drain.
     */
    private BillingClientStateListener billingStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            C1Logger.info("In app billing service disconnected");
            synchronized (billingLock) {
                // Ending and dropping the old client makes runWhenBillingReady create and connect
                // a fresh one next time.
                if (billingClient != null) { // clean up old state
                    billingClient.endConnection();
                    billingClient = null;
                }
                // Every waiting request is told SERVICE_DISCONNECTED, and the list is then
                // replaced so none of them runs twice.
                for (BillingReadyCallback callback : pendingCallbacks) {
                    callback.onBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
                }
                pendingCallbacks = new ArrayList<BillingReadyCallback>();
            }
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            synchronized (billingLock) {
                int billingResponseCode = billingResult.getResponseCode();
                C1Logger.info("Billing setup finished (Response Code " + billingResponseCode + ")");
                // On OK each queued callback starts its store query; any other code is passed to
                // each callback's error path.
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    for (BillingReadyCallback callback : pendingCallbacks) {
                        callback.onBillingReady();
                    }
                } else {
                    for (BillingReadyCallback callback : pendingCallbacks) {
                        callback.onBillingError(billingResponseCode);
                    }
                }
                pendingCallbacks = new ArrayList<BillingReadyCallback>();
            }
        }
    };

    /**
     * Requests waiting for the billing connection; only touched under billingLock.
     */
    private List<BillingReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Object billingLock = new Object();
    private final Object offersLock = new Object();

    /**
     * Receives refresh outcomes; while it is null, the results and errors of refreshInAppOffers
     * are dropped.
     */
    WebServiceCallback<C1ConnectorRefreshedInAppOffers> refreshListener;

    public C1ConnectorInAppOfferProvider(Context context, WebService webService, C1ConnectorSettings settings) {
        this.context = context;
        this.webService = webService;
        this.settings = settings;
        preferences = context.getSharedPreferences("com.prirovan.connector.sdk.inAppOffers", Context.MODE_PRIVATE);
    }

    @Nullable
    public C1ConnectorInAppOffer getInAppOffer(@NonNull String identifier) {
        synchronized (offersLock) {
            // offers not loaded yet
            if (inAppOffers == null) {
                return null;
            }
            for (C1ConnectorInAppOffer offer : inAppOffers) {
                if (offer.getIdentifier().equals(identifier)) {
                    return offer;
                }
            }
        }
        return null;
    }

    @Nullable
    public SkuDetails getStoreProduct(String forProductIdentifier) {
        // getInAppOffer takes offersLock again, which is allowed because Java monitors are
        // reentrant.
        synchronized (offersLock) {
            C1ConnectorInAppOffer offer = getInAppOffer(forProductIdentifier);

            if (offer == null || offer.getStoreProduct() == null) {
                return null;
            }

            return offer.getStoreProduct();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int numPurchases = purchases == null ? 0 : purchases.size();
        C1Logger.error("received onPurchasesUpdated() with code: " + billingResult.getResponseCode() + " #purchases: " + numPurchases);
    }

    /**
     * Fetches offers for the configured store and app; success stores them and starts the billing
     * sync, while failure falls back to the stored offers.
     */
    public void refreshInAppOffers(final C1ConnectorProductSyncTrigger trigger) {
        webService.getAvailableInAppOffers(this.settings.getStoreId(), this.settings.getAppId(),
            new WebServiceCallback<C1ConnectorGetInAppOffersResponse>() {

                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorGetInAppOffersResponse response) {
                    C1Logger.info("refreshInAppOffers(): retrieved product list");
                    // Checked against the stored comparison string before the in-memory list is
                    // replaced.
                    response.setInAppOffersDidChange(hasOffersChanged(response.getOffers()));

                    synchronized (offersLock) {
                        inAppOffers = response.getOffers();
                    }

                    // The listener hears about this refresh only after the store sync finishes,
                    // through OfferSyncCallback.
                    queueOffersSync(response, trigger);
                }

                @Override
                public void onFailure(Exception exception) {
                    // The cache is read only if memory is empty; any offers found are reported as
                    // a success with no change and the boolean true, where a store sync passes
                    // false.
                    synchronized (offersLock) {
                        loadCachedOffers();

                        if (refreshListener != null) {
                            if (inAppOffers != null) {
                                C1ConnectorGetInAppOffersResponse response = new C1ConnectorGetInAppOffersResponse();
                                response.setOffers(inAppOffers);
                                response.setInAppOffersDidChange(false);
                                refreshListener.onSuccess(ApiResponseStatus.OK, new C1ConnectorRefreshedInAppOffers(response, trigger, true));
                            } else {
                                // Only when neither memory nor cache holds offers does the
                                // listener see the web failure.
                                refreshListener.onFailure(exception);
                            }
                        }
                    }
                }

                @Override
                public void onCancel() {
                    if (refreshListener != null) {
                        refreshListener.onCancel();
                    }
                }
            });
    }

    /**
     * Queries one product from the store once billing is ready; the callback gets either the
     * result or a mapped billing error.
     */
    public void refreshStoreProduct(String productId, WebServiceCallback<C1ConnectorRefreshStoreProductResponse> callback) {
        runWhenBillingReady(new StoreProductCallback(this, productId, callback));
    }

    /**
     * Under the START trigger the refresh begins here, after the listener is stored, so the result
     * can reach it.
     */
    public void setOnRefreshInAppOffersListener(WebServiceCallback<C1ConnectorRefreshedInAppOffers> onRefreshInAppOffersListener) {
        this.refreshListener = onRefreshInAppOffersListener;

        if (settings.getInAppOfferSyncTrigger() == C1ConnectorProductSyncTrigger.START) {
            refreshInAppOffers(C1ConnectorProductSyncTrigger.START);
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Builds a fresh Moshi adapter for List<C1ConnectorInAppOffer> on each call.
     */
    private JsonAdapter<List<C1ConnectorInAppOffer>> createOfferAdapter() {
        Moshi moshi = new Moshi.Builder().build();
        Type offersType = Types.newParameterizedType(List.class, C1ConnectorInAppOffer.class);

        return moshi.adapter(offersType);
    }

    /**
     * Compares the stored string with the JSON of the offers; when they differ, the JSON is stored
     * under that key and true is returned, so a second call with equal offers gives false.
     */
    private boolean hasOffersChanged(List<C1ConnectorInAppOffer> offers) {
        boolean hasChanged;
        String savedHash = preferences.getString("c1_connector_in_app_offers_md5_hash", "");
        String json = createOfferAdapter().toJson(offers);
        NetworkSecurity.generateMD5(json);

        if (!savedHash.equals(json)) {
            saveString("c1_connector_in_app_offers_md5_hash", json);
            hasChanged = true;
        } else {
            hasChanged = false;
        }

        return hasChanged;
    }

    private void saveString(String key, String value) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putString(key, value);
        // apply() writes asynchronously, so the value is visible in memory at once but may reach
        // disk later.
        prefEditor.apply();
    }

    /**
     * Fills inAppOffers from the persisted JSON only when memory is empty; a missing, empty or
     * unparsable entry leaves it null.
     */
    private void loadCachedOffers() {
        synchronized (offersLock) {
            // memory cache still intact, no need to load
            if (inAppOffers != null) {
                return;
            }

            JsonAdapter<List<C1ConnectorInAppOffer>> offerAdapter = createOfferAdapter();
            String json = preferences.getString("c1_connector_in_app_offers", null);
            C1Logger.info("retrieve InAppOffers JSON: " + json);

            if (!TextUtils.isEmpty(json)) {
                try {
                    inAppOffers = offerAdapter.fromJson(json);
                } catch (IOException e) {
                    e.printStackTrace();
                    inAppOffers = null;
                }
            }
        }
    }

    private void queueOffersSync(C1ConnectorGetInAppOffersResponse response, C1ConnectorProductSyncTrigger trigger) {
        // The sync runs now if billing is connected, or otherwise when setup finishes.
        runWhenBillingReady(new OfferSyncCallback(this, response, trigger));
    }

    /**
     * Keeps the response order and any duplicates; these become the SKU list of the store query.
     */
    List<String> getOfferIdentifiers(C1ConnectorGetInAppOffersResponse response) {
        List<String> identifiers = new ArrayList<>();

        for (C1ConnectorInAppOffer offer : response.getOffers()) {
            identifiers.add(offer.getIdentifier());
        }

        return identifiers;
    }

    void mergeSkuDetails(@NonNull List<SkuDetails> skuDetailsList, boolean areCompleteDetails) {
        synchronized (offersLock) {
            // With complete details, or with nothing loaded, the list is rebuilt from the store
            // details alone, so offers the store did not return are dropped.
            if (inAppOffers == null || areCompleteDetails) {
                // start from scratch
                inAppOffers = new ArrayList<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    addOffer(skuDetails);
                }
            } else {
                // Each detail updates the equal offer in place or is appended: with [A, B] loaded,
                // details for B leave two entries and details for C make three; matching relies on
                // C1ConnectorInAppOffer.equals.
                for (SkuDetails details : skuDetailsList) {
                    C1ConnectorInAppOffer temp = new C1ConnectorInAppOffer();
                    temp.setSkuDetailsInformation(details);

                    if (inAppOffers.contains(temp)) {
                        int index = inAppOffers.indexOf(temp);
                        C1ConnectorInAppOffer existing = inAppOffers.get(index);
                        existing.setSkuDetailsInformation(details);
                    } else {
                        addOffer(details);
                    }
                }
            }

            // The merged list is persisted on both paths, so the cache follows memory.
            persistOffers(inAppOffers);
        }
    }

    /**
     * The caller must have set inAppOffers to a list; the new offer carries only the SkuDetails
     * information.
     */
    private void addOffer(SkuDetails details) {
        synchronized (offersLock) {
            C1ConnectorInAppOffer offer = new C1ConnectorInAppOffer();
            offer.setSkuDetailsInformation(details);
            inAppOffers.add(offer);
        }
    }

    /**
     * Serializes the whole list and overwrites the stored JSON that loadCachedOffers reads back.
     */
    private void persistOffers(@NonNull List<C1ConnectorInAppOffer> offers) {
        synchronized (offersLock) {
            JsonAdapter<List<C1ConnectorInAppOffer>> offerAdapter = createOfferAdapter();
            String json = offerAdapter.toJson(offers);
            C1Logger.info("persist InAppOffers JSON: " + json);

            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putString("c1_connector_in_app_offers", json);
            prefEditor.apply();
        }
    }

    /**
     * Three cases: with no client yet, the callback is queued and a connection starts; when ready,
     * it runs now under billingLock; while connecting, it waits for the setup listener.
     */
    private void runWhenBillingReady(BillingReadyCallback callback) {
        synchronized (billingLock) {
            if (billingClient == null) {
                pendingCallbacks.add(callback);
                billingClient = BillingClientFactory.createBillingClient(context, this);
                billingClient.startConnection(billingStateListener);
            } else if (billingClient.isReady()) {
                callback.onBillingReady();
            } else {
                pendingCallbacks.add(callback);
            }
        }
    }

    <T> void reportBillingError(WebServiceCallback<T> callback, @BillingClient.BillingResponseCode int errorCode) {
        // SERVICE_DISCONNECTED maps to a 503 WebServiceException, DEVELOPER_ERROR to a 400, and
        // any other code to a plain Exception naming the code.
        switch (errorCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                callback.onFailure(new WebServiceException(503, "Service unavailable!" + " Response failed with BillingResponse code: " + errorCode));
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                callback.onFailure(new WebServiceException(400, "Wrong parameters!" + " Response failed with BillingResponse code: " + errorCode));
                break;
            default:
                callback.onFailure(new Exception("Response failed with BillingResponse code: " + errorCode));
        }
    }

    /**
     * Each callback gets one of these, either immediately or when pendingCallbacks is drained.
     */
    interface BillingReadyCallback {
        void onBillingReady();

        void onBillingError(@BillingClient.BillingResponseCode int responseCode);
    }

    /**
     * Carries the web response and the trigger across the wait for billing and the asynchronous
     * store query.
     */
    static class OfferSyncCallback implements C1ConnectorInAppOfferProvider.BillingReadyCallback {
        final C1ConnectorInAppOfferProvider provider;

        final C1ConnectorGetInAppOffersResponse response;

        final C1ConnectorProductSyncTrigger trigger;

        OfferSyncCallback(C1ConnectorInAppOfferProvider provider,
                C1ConnectorGetInAppOffersResponse response, C1ConnectorProductSyncTrigger trigger) {
            this.provider = provider;
            this.response = response;
            this.trigger = trigger;
        }

        @Override
        public void onBillingReady() {
            // Asks only for subscription SKUs, one per offer identifier from the web response.
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList((provider.getOfferIdentifiers(response))).setType(BillingClient.SkuType.SUBS);

            provider.billingClient.querySkuDetailsAsync(params.build(), (new SkuDetailsSyncListener(this)));
        }

        @Override
        public void onBillingError(@BillingClient.BillingResponseCode int responseCode) {
            // Billing errors reach the app only through refreshListener, mapped by
            // reportBillingError.
            if (provider.refreshListener != null) {
                provider.reportBillingError(provider.refreshListener, responseCode);
            }
        }

        static class SkuDetailsSyncListener implements SkuDetailsResponseListener {
            final OfferSyncCallback offerSyncCallback;

            SkuDetailsSyncListener(
                    OfferSyncCallback callback) {
                offerSyncCallback = callback;
            }

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                    final List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                C1Logger.info("queried SkuDetails from store with response: " + responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // A null store list counts as empty, which with complete details clears the
                    // offers and persists an empty list.
                    List<SkuDetails> details = skuDetailsList != null ? skuDetailsList : (new ArrayList<SkuDetails>());
                    // Memory and storage are updated before the listener is told; the web response
                    // gets the details through overwriteOffers and is then reported with false.
                    offerSyncCallback.provider.mergeSkuDetails(details, true);
                    if (offerSyncCallback.provider.refreshListener != null) {
                        offerSyncCallback.response.overwriteOffers(details);
                        offerSyncCallback.provider.refreshListener.onSuccess(ApiResponseStatus.OK, (new C1ConnectorRefreshedInAppOffers(offerSyncCallback.response, offerSyncCallback.trigger, false)));
                    }
                } else if (offerSyncCallback.provider.refreshListener != null) {
                    // Store-query errors are reported only when a listener is set.
                    offerSyncCallback.provider.reportBillingError(offerSyncCallback.provider.refreshListener, responseCode);
                }
            }
        }
    }

    /**
     * Refreshes one product for a callback supplied by the caller, independent of refreshListener.
     */
    static class StoreProductCallback implements C1ConnectorInAppOfferProvider.BillingReadyCallback {
        final C1ConnectorInAppOfferProvider provider;

        final String productId;

        final WebServiceCallback callback;

        StoreProductCallback(C1ConnectorInAppOfferProvider provider,
                String productId, WebServiceCallback callback) {
            this.provider = provider;
            this.productId = productId;
            this.callback = callback;
        }

        @Override
        public void onBillingReady() {
            // A one-element SUBS query for productId.
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList((Collections.singletonList(productId))).setType(BillingClient.SkuType.SUBS);

            provider.billingClient.querySkuDetailsAsync(params.build(), (new StoreProductSkuListener(this)));
        }

        @Override
        public void onBillingError(@BillingClient.BillingResponseCode int responseCode) {
            provider.reportBillingError(callback, responseCode);
        }

        static class StoreProductSkuListener implements SkuDetailsResponseListener {
            final StoreProductCallback storeProductCallback;

            StoreProductSkuListener(
                    StoreProductCallback callback) {
                storeProductCallback = callback;
            }

            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                    final List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                C1Logger.info("queried single SkuDetails from store with response: " + responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only the first detail is used; an empty or null list still yields a success
                    // with a null product.
                    SkuDetails skuDetails = skuDetailsList != null && skuDetailsList.size() >= 1 ? skuDetailsList.get(0) : null;
                    C1ConnectorRefreshStoreProductResponse response = new C1ConnectorRefreshStoreProductResponse();
                    response.setProduct(skuDetails);
                    if (skuDetails != null) {
                        // Merged as partial details, so the other loaded offers are kept.
                        storeProductCallback.provider.mergeSkuDetails(Collections.singletonList(skuDetails), false);
                    }
                    storeProductCallback.callback.onSuccess(ApiResponseStatus.OK, response);
                } else {
                    // Store errors go to this caller's callback, not to refreshListener.
                    storeProductCallback.provider.reportBillingError(storeProductCallback.callback, responseCode);
                }
            }
        }
    }
}
