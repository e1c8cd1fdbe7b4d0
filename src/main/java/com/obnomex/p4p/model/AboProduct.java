package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A product of a PDF group that can be bought: a subscription (period in days) or a single issue
 * (consumable or not).
 */
public class AboProduct {

	protected String mProductId;
	protected int mSubscribtionPeriod;
	protected boolean mConsumable;
	protected ArrayList<String> mStoreSkus = new ArrayList<String>();

	public static AboProduct fromJSON(JSONObject json) throws JSONException {
		AboProduct p = new AboProduct();
		p.mProductId = json.getString("product_id");
		p.mSubscribtionPeriod = json.optInt("subscription_period", 0);
		p.mConsumable = json.optBoolean("consumable", false);
		JSONArray skus = json.optJSONArray("store_skus");
		if (skus != null) {
			for (int i = 0; i < skus.length(); i++)
				p.mStoreSkus.add(skus.getString(i));
		}
		return p;
	}

	/**
	 * The store SKUs to ask the store about; a product without own store SKUs is sold under its
	 * product id.
	 */
	public static ArrayList<String> getSkus(AboProduct product) {
		ArrayList<String> skus = new ArrayList<String>();
		if (product == null)
			return skus;
		if (product.mStoreSkus.isEmpty())
			skus.add(product.mProductId);
		else
			skus.addAll(product.mStoreSkus);
		return skus;
	}

	public String getProductId() {
		return mProductId;
	}

	/** days of a subscription, 0 for a single issue */
	public int getSubscribtionPeriod() {
		return mSubscribtionPeriod;
	}

	public boolean isSubscription() {
		return mSubscribtionPeriod > 0;
	}

	public boolean isConsumable() {
		return mConsumable;
	}
}
