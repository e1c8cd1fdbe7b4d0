// Stand-in for Google Play Billing 2.x: com.android.billingclient.api.BillingClient (a billing service stand-in).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A billing client against a store that lives in this process. The connection always succeeds.
 * The store knows no products and no purchases, and a purchase flow ends as cancelled by the user,
 * unless a test has put products, purchases or the outcome of a flow in through the forTest*
 * methods; the app never calls those. Listener answers arrive on the main thread, as from the
 * real service.
 */
public class BillingClient {

    private static final String TAG = "BillingClient";

    @IntDef({BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.OK,
            BillingResponseCode.USER_CANCELED, BillingResponseCode.DEVELOPER_ERROR,
            BillingResponseCode.ITEM_NOT_OWNED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    @StringDef({SkuType.SUBS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String SUBS = "subs";
    }

    // The store's state: products by SKU, owned purchases by token, and the purchase that the next
    // flow for a SKU ends with. Shared by every client in the process, like the one store app.
    private static final Object STORE_LOCK = new Object();
    private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static final Map<String, Purchase> sFlowOutcomes = new HashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        /** As in the real client, a listener and enablePendingPurchases() are required. */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(final BillingClientStateListener listener) {
        if (connected) {
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        post(() -> {
            connected = true;
            Log.i(TAG, "connected");
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        connected = false;
    }

    /** The owned purchases of the type; the list is null unless the client is connected. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        List<Purchase> owned = new ArrayList<>();
        synchronized (STORE_LOCK) {
            for (Purchase purchase : sOwned.values()) {
                SkuDetails product = sProducts.get(purchase.getSku());
                if (product == null || product.getType().equals(skuType)) {
                    owned.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), owned);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!connected) {
            post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (STORE_LOCK) {
            for (String sku : params.getSkusList()) {
                SkuDetails product = sProducts.get(sku);
                if (product != null && product.getType().equals(params.getSkuType())) {
                    found.add(product);
                }
            }
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /**
     * Starts the purchase screen. Its outcome reaches the PurchasesUpdatedListener: the purchase a
     * test set for this SKU (then owned), otherwise USER_CANCELED with no purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        if (params.getSkuDetails() == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "SKU details can't be null.");
        }
        final String sku = params.getSkuDetails().getSku();
        final Purchase bought;
        synchronized (STORE_LOCK) {
            bought = sFlowOutcomes.remove(sku);
            if (bought != null) {
                sOwned.put(bought.getPurchaseToken(), bought);
            }
        }
        Log.i(TAG, "purchase flow for " + sku + (bought != null ? " bought" : " cancelled"));
        post(() -> {
            if (bought != null) {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(bought);
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /** Marks the owned purchase with this token acknowledged, keeping the developer payload. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        if (!connected) {
            post(() -> listener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        BillingResult outcome;
        synchronized (STORE_LOCK) {
            Purchase owned = params.getPurchaseToken() == null ? null : sOwned.get(params.getPurchaseToken());
            if (owned == null) {
                outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
            } else {
                try {
                    JSONObject json = new JSONObject(owned.getOriginalJson());
                    json.put("acknowledged", true);
                    if (params.getDeveloperPayload() != null) {
                        json.put("developerPayload", params.getDeveloperPayload());
                    }
                    sOwned.put(owned.getPurchaseToken(), new Purchase(json.toString(), owned.getSignature()));
                    outcome = result(BillingResponseCode.OK, "");
                } catch (JSONException e) {
                    outcome = result(BillingResponseCode.DEVELOPER_ERROR, e.getMessage());
                }
            }
        }
        final BillingResult answer = outcome;
        post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    // ---- For tests only: the store's products and purchases. The app never calls these. ----

    /** For tests only: the store offers this product. */
    public static void forTestAddProduct(SkuDetails product) {
        synchronized (STORE_LOCK) {
            sProducts.put(product.getSku(), product);
        }
    }

    /** For tests only: the user owns this purchase. */
    public static void forTestAddOwnedPurchase(Purchase purchase) {
        synchronized (STORE_LOCK) {
            sOwned.put(purchase.getPurchaseToken(), purchase);
        }
    }

    /** For tests only: the next purchase flow for the purchase's SKU ends with this purchase. */
    public static void forTestBuyInNextFlow(Purchase purchase) {
        synchronized (STORE_LOCK) {
            sFlowOutcomes.put(purchase.getSku(), purchase);
        }
    }

    /** For tests only: the owned purchases, acknowledged state included. */
    public static List<Purchase> forTestOwnedPurchases() {
        synchronized (STORE_LOCK) {
            return new ArrayList<>(sOwned.values());
        }
    }

    /** For tests only: empties the store. */
    public static void forTestReset() {
        synchronized (STORE_LOCK) {
            sProducts.clear();
            sOwned.clear();
            sFlowOutcomes.clear();
        }
    }
}
