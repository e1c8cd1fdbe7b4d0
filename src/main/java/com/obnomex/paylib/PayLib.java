package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
import com.obnomex.p4p.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * In-app purchases through Google Play Billing: the store's data of products, and the purchase of
 * one. Listeners are called on the main thread.
 */
public class PayLib implements PurchasesUpdatedListener {

	public interface PayLibItemDataListener {
		void payLibItemDataLoaded(List<SkuItem> items);
	}

	public interface PayLibPurchaseListener {
		void payLibPurchaseResult(String purchaseListenerRequestId, SkuItem item, boolean success, Object tag);
	}

	/** The type of single purchases (the store's "inapp"). */
	protected static final String SKU_TYPE_INAPP = "inapp";

	private static PayLib sInstance = null;

	protected final BillingClient mBillingClient;
	protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
	protected boolean mConnected = false;
	protected final List<Runnable> mWaitingForConnection = new ArrayList<Runnable>();
	/** The running purchases by store product id. */
	protected final Map<String, PurchaseRequest> mPurchases = new HashMap<String, PurchaseRequest>();

	protected static class PurchaseRequest {
		final String id = UUID.randomUUID().toString();
		final PayLibPurchaseListener listener;
		final SkuItem item;
		final Object tag;

		PurchaseRequest(PayLibPurchaseListener listener, SkuItem item, Object tag) {
			this.listener = listener;
			this.item = item;
			this.tag = tag;
		}
	}

	protected PayLib(Context context) {
		mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
	}

	public static synchronized PayLib get() {
		if (sInstance == null && App.get() != null) {
			sInstance = new PayLib(App.get());
		}
		return sInstance;
	}

	/** Runs the action once the store is connected, or with a failed connection right away. */
	protected void whenConnected(final Runnable action) {
		synchronized (mWaitingForConnection) {
			if (mConnected) {
				action.run();
				return;
			}
			mWaitingForConnection.add(action);
			if (mWaitingForConnection.size() > 1) {
				return;
			}
		}
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				List<Runnable> waiting;
				synchronized (mWaitingForConnection) {
					mConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
					waiting = new ArrayList<Runnable>(mWaitingForConnection);
					mWaitingForConnection.clear();
				}
				for (Runnable r : waiting) {
					r.run();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				synchronized (mWaitingForConnection) {
					mConnected = false;
				}
			}
		});
	}

	/**
	 * Loads the store's data of the products (subscriptions, then single purchases) and hands the
	 * ones the store knows to the listener, in the order asked for; none when it can't be reached.
	 * The store gives prices in the currency of the user's account, so the locale is not needed
	 * here.
	 */
	public void loadItemData(final PayLibItemDataListener listener, final List<String> skus, Locale locale) {
		whenConnected(new Runnable() {
			@Override
			public void run() {
				final Map<String, SkuDetails> found = new LinkedHashMap<String, SkuDetails>();
				if (!mConnected || skus == null || skus.isEmpty()) {
					deliverItems(listener, skus, found);
					return;
				}
				query(BillingClient.SkuType.SUBS, skus, found, new Runnable() {
					@Override
					public void run() {
						List<String> rest = new ArrayList<String>(skus);
						rest.removeAll(found.keySet());
						if (rest.isEmpty()) {
							deliverItems(listener, skus, found);
							return;
						}
						query(SKU_TYPE_INAPP, rest, found, new Runnable() {
							@Override
							public void run() {
								deliverItems(listener, skus, found);
							}
						});
					}
				});
			}
		});
	}

	private void query(String type, List<String> skus, final Map<String, SkuDetails> found, final Runnable then) {
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
					synchronized (found) {
						for (SkuDetails d : list) {
							found.put(d.getSku(), d);
						}
					}
				}
				then.run();
			}
		});
	}

	private void deliverItems(final PayLibItemDataListener listener, List<String> skus, Map<String, SkuDetails> found) {
		final List<SkuItem> items = new ArrayList<SkuItem>();
		if (skus != null) {
			for (String sku : skus) {
				SkuDetails d = found.get(sku);
				if (d != null) {
					items.add(new SkuItem(d));
				}
			}
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.payLibItemDataLoaded(items);
			}
		});
	}

	/**
	 * Starts the store's purchase flow for the item; the listener hears the outcome with the
	 * returned request id and the tag, whose text goes with the purchase as its payload.
	 */
	public String purchase(final Activity activity, PayLibPurchaseListener listener, final SkuItem item, Object tag) {
		final PurchaseRequest request = new PurchaseRequest(listener, item, tag);
		synchronized (mPurchases) {
			mPurchases.put(item.getOriginalStoreProductId(), request);
		}
		whenConnected(new Runnable() {
			@Override
			public void run() {
				BillingResult res = null;
				if (mConnected) {
					BillingFlowParams flow = BillingFlowParams.newBuilder().setSkuDetails(item.getSkuDetails()).build();
					res = mBillingClient.launchBillingFlow(activity, flow);
				}
				if (res == null || res.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					finish(item.getOriginalStoreProductId(), null);
				}
			}
		});
		return request.id;
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase p : purchases) {
				finish(p.getSku(), p);
			}
		}
		// the flows that brought no purchase failed
		List<String> open;
		synchronized (mPurchases) {
			open = new ArrayList<String>(mPurchases.keySet());
		}
		for (String sku : open) {
			finish(sku, null);
		}
	}

	/** Ends the request for the product: with the purchase, acknowledged with the tag's payload, or failed. */
	private void finish(String sku, Purchase purchase) {
		final PurchaseRequest request;
		synchronized (mPurchases) {
			request = mPurchases.remove(sku);
		}
		if (request == null) {
			return;
		}
		final boolean success = purchase != null;
		if (success) {
			request.item.mTransactionId = purchase.getOrderId();
			request.item.mGooglePlayToken = purchase.getPurchaseToken();
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams.Builder ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
				if (request.tag != null) {
					ack.setDeveloperPayload(request.tag.toString());
				}
				mBillingClient.acknowledgePurchase(ack.build(), new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						// an unacknowledged purchase is offered again by the store
					}
				});
			}
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (request.listener != null) {
					request.listener.payLibPurchaseResult(request.id, request.item, success, request.tag);
				}
			}
		});
	}
}
