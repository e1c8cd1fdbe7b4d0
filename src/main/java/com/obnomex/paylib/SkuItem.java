package com.obnomex.paylib;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

/**
 * A product of the app store as PayLib offers it: its details and, after a purchase, the
 * transaction id and the store's purchase token.
 */
public class SkuItem {

	public enum SkuItemType {
		SUBSCRIPTION, INAPP
	}

	protected final SkuDetails mDetails;
	protected String mTransactionId;
	protected String mGooglePlayToken;

	public SkuItem(SkuDetails details) {
		this.mDetails = details;
	}

	SkuDetails getSkuDetails() {
		return mDetails;
	}

	/** The store's product id. */
	public String getOriginalStoreProductId() {
		return mDetails.getSku();
	}

	public SkuItemType getItemType() {
		return BillingClient.SkuType.SUBS.equals(mDetails.getType()) ? SkuItemType.SUBSCRIPTION : SkuItemType.INAPP;
	}

	public double getPriceVal() {
		return mDetails.getPriceAmountMicros() / 1000000.0;
	}

	public String getCurrencyCode() {
		return mDetails.getPriceCurrencyCode();
	}

	/** The order id of the purchase, null before one. */
	public String getTransactionId() {
		return mTransactionId;
	}

	public String getGooglePlayToken() {
		return mGooglePlayToken;
	}
}
