/*
 * Sends analytics events to the Adjust SDK, and each tracking call first checks that the consent
 * manager reports the Adjust library as active. trackEvent takes one of the public event tokens.
 * trackFirstOpen uses a flag in private preferences so the first-open event is sent once.
 * trackSubscriptionBuy finds the matching Play purchase and then fetches its SKU details
 * asynchronously to report price, currency and purchase identifiers. Exceptions inside tracking
 * are caught and dropped, so they never reach callers.
 */
package com.obnomex.baseapp.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustPlayStoreSubscription;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.baseapp.c1sdk.C1;
import com.obnomex.baseapp.cmp.ConsentManager;

import java.util.ArrayList;
import java.util.List;

public class AdjustWrapper {

    /**
     * Event tokens handed to AdjustEvent by trackEvent and trackFirstOpen.
     */
    public static String EVENT_APP_FIRST_OPEN = "6723mn";
    public static String EVENT_APP_UNINSTALL = "sz2ddk";
    public static String EVENT_WELCOME_SCREEN_OPEN = "mfk75u";
    public static String EVENT_WELCOME_SCREEN_CLOSE = "rwbh3h";
    public static String EVENT_WELCOME_SCREEN_APP_BG = "qov7ef";
    public static String EVENT_PAY_WALL_OPEN = "npilnu";

    public static final String TAG = AdjustWrapper.class.getSimpleName();

    /**
     * Derived from the class simple name, so renaming the class changes the preferences file and
     * resets the first-open flag.
     */
    private static final String sharedPreferencesName = "sharedPreferencesFor" + TAG;
    /**
     * Returning true tells the SDK to go on and launch every deep link it receives.
     */
    public static final OnDeeplinkResponseListener ON_DEEPLINK_RESPONSE_LISTENER = new OnDeeplinkResponseListener() {
        @Override
        public boolean launchReceivedDeeplink(Uri uri) {
            return true;
        }
    };

    private AdjustWrapper() {
    }

    public static void enableTracking(boolean enabled) {
        // Switches the SDK itself on or off; this is separate from the consent check that the
        // track methods make.
        Adjust.setEnabled(enabled);
    }

    public static void trackEvent(String eventId) {
        if (!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.ADJUST)) {
            return;
        }

        // Null or empty tokens are ignored rather than passed to AdjustEvent.
        if (eventId == null || eventId.isEmpty()) {
            return;
        }

        try {
            Adjust.trackEvent(new AdjustEvent(eventId));
        } catch (Exception e) {
        }
    }

    public static void trackFirstOpen(Context context) {
        if (context == null) {
            return;
        }

        try {
            if (!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.ADJUST)) {
                return;
            }

            SharedPreferences sp = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
            // A missing key reads as true, meaning the event was never sent. The flag is cleared
            // only after tracking, so a call made while consent is inactive leaves it set, and a
            // later call with consent still sends the event.
            boolean firstOpen = sp.getBoolean("spParamFirstOpen", true);
            if (firstOpen) {
                Adjust.trackEvent(new AdjustEvent(EVENT_APP_FIRST_OPEN));
                sp.edit().putBoolean("spParamFirstOpen", false).apply();
            }
        } catch (Exception e) {
        }
    }

    public static void trackSubscriptionBuy(final String sku) {
        if (!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.ADJUST)) {
            return;
        }

        if (sku == null || sku.isEmpty()) {
            return;
        }

        // Purchases are matched to the SKU case-insensitively, and every matching purchase starts
        // its own details query.
        List<Purchase> subscriptions = C1.get().connector().getPurchaseController().querySubscriptions();
        for (final Purchase purchase : subscriptions) {
            if (sku.equalsIgnoreCase(purchase.getSku())) {
                ArrayList<String> skusList = new ArrayList<String>();
                skusList.add(purchase.getSku());
                // The query is asynchronous, so the subscription is reported later from the
                // callback, not before this method returns.
                C1.get().connector().getPurchaseController().queryAvailableSubscriptions(skusList, new WebServiceCallback() {
                    @Override
                    public void onSuccess(ApiResponseStatus responseStatus, Object responseObject) {
                        // An empty result list makes get(0) throw, and the catch below drops it,
                        // so nothing is reported.
                        List<SkuDetails> skuDetailsList = (List<SkuDetails>) responseObject;
                        try {
                            SkuDetails skuDetails = skuDetailsList.get(0);

                            // The price is in micros, as SkuDetails returns it.
                            AdjustPlayStoreSubscription subscription = new AdjustPlayStoreSubscription(
                                    skuDetails.getPriceAmountMicros(),
                                    skuDetails.getPriceCurrencyCode(),
                                    purchase.getSku(),
                                    purchase.getOrderId(),
                                    purchase.getSignature(),
                                    purchase.getPurchaseToken());
                            subscription.setPurchaseTime(purchase.getPurchaseTime());
                            Adjust.trackPlayStoreSubscription(subscription);
                        } catch (Exception e) {
                        }
                    }

                    // A failed or cancelled details query reports nothing.
                    @Override
                    public void onFailure(Exception e) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }

    }
}
