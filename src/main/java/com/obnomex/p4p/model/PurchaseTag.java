/*
 * Packs the identity of a purchased document or bundle into one '&'-separated payload string and
 * parses such a string back. The public constructors build the string from a product, document or
 * bundle and a store sku item, keeping each field's value as they go. `restore` reverses this by
 * splitting a stored payload into the same fixed field positions. Getters prefer live sku item
 * values and fall back to stored or parsed ones. `getPdfGroup`, `getAboProduct` and `getDoc`
 * resolve and cache model objects from the payload ids against the app state.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.paylib.SkuItem;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Encodes all information that is necessary to identify the purchased document and type in one string.
 * String has the following syntax:
 * version&app-build-type&app-version-code&purchase-type&date-full&group-id&parent-group-id&doc-id&parent-doc-id&bundle-id-or-subscription-days&product-id&price&currency&app-id&sso-id&udid
 * <p>
 * - version defines the rules of the rest of the string
 * - purchase-type: 0=non-consumable, 1=consumable, 2=bundle, 3=subscription
 * - date-full is the document's full release date formatted as ddMMyyyy
 * - bundle-id if purchase-type is bundle, otherwise subscription-days
 * - product-id, currency, app-id, sso-id and udid are URL-encoded
 */
public class PurchaseTag {

	public static int PURCHASE_TYPE_CONSUMABLE = 1;
	public static int PURCHASE_TYPE_BUNDLE = 2;
	public static int PURCHASE_TYPE_SUBSCRIPTION = 3;
	public static int PURCHASE_TYPE_NON_CONSUMABLE = 0;

	/**
	 * Shared by all instances and threads, so every parse and format on it runs inside
	 * `synchronized (mDocSdf)`.
	 */
	protected static SimpleDateFormat mDocSdf = new SimpleDateFormat("ddMMyyyy");

	protected int mPayloadVersion;
	protected int mPayloadAppBuildType;
	protected int mPayloadAppVersionCode;
	protected int mPayloadPurchaseType;
	protected Date mDocDate;
	protected int mPayloadGroupId;
	protected int mPayloadParentGroupId;
	protected int mPayloadDocId;
	protected int mPayloadParentDocId;
	protected int mPayloadAboDays;
	protected int mPayloadBundleId;

	protected String mDocDateStr;
	protected String mPayloadP4PProductId;
	/**
	 * NaN marks a price that was never set; `getPriceAmount` turns it into null.
	 */
	protected double mPayloadPriceVal = Double.NaN;
	protected String mPayloadCurrency;
	protected String mPayloadAppId;
	protected String mPayloadP4PSsoId;
	protected String mPayloadUdid;

	protected String mTransactionId;
	protected String mPayloadStr;
	protected String mGooglePlaytoken;
	protected String mOriginalStoreProduct;

	public AboProduct mProduct;
	public PdfDocument mDoc;
	public SkuItem mSkuItem;

	protected PdfBundle mBundle;

	/**
	 * Returns null instead of throwing when the payload cannot be parsed for any reason, such as
	 * too few fields, a non-numeric id or a bad date.
	 */
	public static PurchaseTag restore(String transactionId, String googlePlaytoken, String originalStoreProduct, String payloadStr) {
		try {
			return new PurchaseTag(transactionId, googlePlaytoken, originalStoreProduct, payloadStr);
		} catch (Throwable t) {
		}
		return null;
	}

	protected PurchaseTag(String transactionId, String googlePlaytoken, String originalStoreProduct, String payloadStr) throws Exception {
		// Drops a leading store product id plus the one separator character after it, so index 0
		// of the split is the version field.
		if (payloadStr.startsWith(originalStoreProduct))
			payloadStr = payloadStr.substring(originalStoreProduct.length() + 1);
		this.mPayloadStr = payloadStr;
		// Field positions are fixed. The payload must yield at least sixteen fields after
		// splitting, or `items[...]` throws and `restore` returns null.
		String[] items = payloadStr.split("&");
		this.mPayloadVersion = Integer.parseInt(items[0]);
		this.mPayloadAppBuildType = Integer.parseInt(items[1]);
		this.mPayloadAppVersionCode = Integer.parseInt(items[2]);
		this.mPayloadPurchaseType = Integer.parseInt(items[3]);
		this.mDocDateStr = items[4];
		// Parsing must be synchronized because the shared `SimpleDateFormat` keeps mutable state
		// between calls.
		synchronized (mDocSdf) {
			this.mDocDate = mDocSdf.parse(mDocDateStr);
		}
		this.mPayloadGroupId = Integer.parseInt(items[5]);
		this.mPayloadParentGroupId = Integer.parseInt(items[6]);
		this.mPayloadDocId = Integer.parseInt(items[7]);
		this.mPayloadParentDocId = Integer.parseInt(items[8]);
		// Field 9 holds the bundle id only for bundles and the subscription days otherwise. The
		// other of the two fields stays 0.
		if (this.mPayloadPurchaseType == PURCHASE_TYPE_BUNDLE) {
			this.mPayloadBundleId = Integer.parseInt(items[9]);
		} else {
			this.mPayloadAboDays = Integer.parseInt(items[9]);
		}
		this.mPayloadP4PProductId = URLDecoder.decode(items[10], "utf-8");
		this.mPayloadPriceVal = Double.parseDouble(items[11]);
		this.mPayloadCurrency = URLDecoder.decode(items[12], "utf-8");
		this.mPayloadAppId = URLDecoder.decode(items[13], "utf-8");
		this.mPayloadP4PSsoId = URLDecoder.decode(items[14], "utf-8");
		this.mPayloadUdid = URLDecoder.decode(items[15], "utf-8");

		// A restored tag has no sku item, so the price, currency, token and product id getters use
		// the parsed or passed-in values.
		this.mSkuItem = null;
		this.mGooglePlaytoken = googlePlaytoken;
		this.mOriginalStoreProduct = originalStoreProduct;
		this.mTransactionId = transactionId;
	}

	public AboProduct getProduct() {
		return mProduct;
	}

	public SkuItem getSkuItem() {
		return mSkuItem;
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	/**
	 * Returns the sku item's currency when one is attached, otherwise the payload currency.
	 */
	public String getPriceCurrency() {
		if (mSkuItem != null)
			return mSkuItem.getCurrencyCode();
		else
			return mPayloadCurrency;
	}

	/**
	 * Returns the sku price, then the stored price, as text (for example 4.99 gives "4.99"). It
	 * returns null only when neither a sku item nor a price is available.
	 */
	public String getPriceAmount() {
		if (mSkuItem != null)
			return Double.toString(mSkuItem.getPriceVal());
		else if (!Double.isNaN(mPayloadPriceVal))
			return Double.toString(mPayloadPriceVal);
		else
			return null;
	}

	/**
	 * Asks the product when one is known. Otherwise it treats the tag as consumable only when the
	 * payload type is 1.
	 */
	public boolean isConsumable() {
		if (mProduct != null) return mProduct.isConsumable();
		else return getPayloadPurchaseType() == PURCHASE_TYPE_CONSUMABLE;

	}

	public String getGooglePlayToken() {
		if (mSkuItem != null)
			return mSkuItem.getGooglePlayToken();
		else
			return mGooglePlaytoken;
	}

	public String getOriginalStoreProductId() {
		if (mSkuItem != null)
			return mSkuItem.getOriginalStoreProductId();
		else
			return mOriginalStoreProduct;

	}

	/**
	 * Builds a payload for a single document product. The type is 3 if the sku item is a
	 * subscription, otherwise 1 or 0 depending on `isConsumable()`. Field 9 is the product's
	 * subscription period. Any exception leaves `mPayloadStr` null, while fields assigned before
	 * the failure keep their values.
	 */
	public PurchaseTag(AboProduct product, PdfDocument doc, SkuItem skuItem) {
		this.mProduct = product;
		this.mDoc = doc;
		this.mSkuItem = skuItem;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append('1')                                                                            // version
					.append('&').append(mPayloadAppBuildType = 0)                                        // build type
					.append('&').append(mPayloadAppVersionCode = App.get().p4pInstanceParams().getAppVersionCode()) // version code
					.append('&').append(mPayloadPurchaseType = skuItem.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION ? PURCHASE_TYPE_SUBSCRIPTION : mProduct.isConsumable() ? PURCHASE_TYPE_CONSUMABLE : PURCHASE_TYPE_NON_CONSUMABLE); // purchase type
			// The date must be formatted under the shared lock before it is appended.
			mDocDate = this.mDoc.getReleaseDateFull();
			synchronized (mDocSdf) {
				mDocDateStr = mDocSdf.format(mDocDate);
			}
			sb.append('&').append(mDocDateStr)                                                        // date full
					.append('&').append(mPayloadGroupId = mDoc.getGroupId())
					.append('&').append(mPayloadParentGroupId = mDoc.getGroup().getParentGroupId())
					.append('&').append(mPayloadDocId = mDoc.getId())
					.append('&').append(mPayloadParentDocId = mDoc.getParentId())
					.append('&').append(mPayloadAboDays = mProduct.getSubscribtionPeriod())
					.append('&').append(URLEncoder.encode(mPayloadP4PProductId = mProduct.getProductId(), "utf-8"))
					.append('&').append(Double.toString(mPayloadPriceVal = mSkuItem.getPriceVal()))
					.append('&').append((mPayloadCurrency = mSkuItem.getCurrencyCode()) == null ? "" : URLEncoder.encode(mPayloadCurrency, "utf-8"))
					.append('&').append((mPayloadAppId = App.get().p4pInstanceParams().getAPPID()) == null ? "" : URLEncoder.encode(mPayloadAppId, "utf-8"))
					.append('&').append((mPayloadP4PSsoId = App.get().p4pInstanceParams().getSSOID()) == null ? "" : URLEncoder.encode(mPayloadP4PSsoId, "utf-8"))
					.append('&').append((mPayloadUdid = App.get().p4pInstanceParams().getUDID()) == null ? "" : URLEncoder.encode(mPayloadUdid, "utf-8"));
			mPayloadStr = sb.toString();
		} catch (Throwable t) {
		}
	}

	/**
	 * No payload is built here, so `toString` returns null, the numeric payload fields stay 0 and
	 * the price stays NaN.
	 */
	public PurchaseTag(AboProduct product, PdfDocument doc, String googlePlaytoken, String originalStoreProduct) {
		this.mProduct = product;
		this.mDoc = doc;
		this.mSkuItem = null;
		this.mGooglePlaytoken = googlePlaytoken;
		this.mOriginalStoreProduct = originalStoreProduct;
	}

	/**
	 * Builds a bundle payload with type 2. The group ids come from the bundle's purchase group
	 * rather than the document's group, field 9 carries the bundle id, and `mProduct` stays null.
	 */
	public PurchaseTag(SkuItem skuItem, PdfBundle bundle) {
		this.mProduct = null;
		this.mBundle = bundle;
		this.mDoc = bundle.getPurchaseDocument();
		this.mSkuItem = skuItem;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append('1')                                                                            // version
					.append('&').append(mPayloadAppBuildType = 0)                                        // build type
					.append('&').append(mPayloadAppVersionCode = App.get().p4pInstanceParams().getAppVersionCode()) // version code
					.append('&').append(mPayloadPurchaseType = PURCHASE_TYPE_BUNDLE); // purchase type
			mDocDate = this.mDoc.getReleaseDateFull();
			synchronized (mDocSdf) {
				mDocDateStr = mDocSdf.format(mDocDate);
			}
			sb.append('&').append(mDocDateStr)                                                        // date full
					.append('&').append(mPayloadGroupId = bundle.getPurchaseGroup().getGroupId())
					.append('&').append(mPayloadParentGroupId = bundle.getPurchaseGroup().getParentGroupId())
					.append('&').append(mPayloadDocId = mDoc.getId())
					.append('&').append(mPayloadParentDocId = mDoc.getParentId())
					.append('&').append(mPayloadBundleId = mBundle.getId())
					.append('&').append(URLEncoder.encode(mPayloadP4PProductId = mBundle.getProductId(), "utf-8"))
					.append('&').append(Double.toString(mPayloadPriceVal = mSkuItem.getPriceVal()))
					.append('&').append((mPayloadCurrency = mSkuItem.getCurrencyCode()) == null ? "" : URLEncoder.encode(mPayloadCurrency, "utf-8"))
					.append('&').append((mPayloadAppId = App.get().p4pInstanceParams().getAPPID()) == null ? "" : URLEncoder.encode(mPayloadAppId, "utf-8"))
					.append('&').append((mPayloadP4PSsoId = App.get().p4pInstanceParams().getSSOID()) == null ? "" : URLEncoder.encode(mPayloadP4PSsoId, "utf-8"))
					.append('&').append((mPayloadUdid = App.get().p4pInstanceParams().getUDID()) == null ? "" : URLEncoder.encode(mPayloadUdid, "utf-8"));
			mPayloadStr = sb.toString();
		} catch (Throwable t) {
		}
	}

	@Override
	public String toString() {
		// Null when a payload was never built or building it threw.
		return mPayloadStr;
	}

	public int getPayloadVersion() {
		return mPayloadVersion;
	}

	public int getPayloadAppBuildType() {
		return mPayloadAppBuildType;
	}

	public int getPayloadAppVersionCode() {
		return mPayloadAppVersionCode;
	}

	public int getPayloadPurchaseType() {
		return mPayloadPurchaseType;
	}

	public Date getPayloadDocDate() {
		return mDocDate;
	}

	public int getPayloadGroupId() {
		return mPayloadGroupId;
	}

	public int getPayloadDocId() {
		return mPayloadDocId;
	}

	public int getPayloadBundleId() {
		return mPayloadBundleId;
	}

	public int getPayloadAboDays() {
		return mPayloadAboDays;
	}

	public String getPayloadP4PProductId() {
		return mPayloadP4PProductId;
	}

	public double getPayloadPriceVal() {
		return mPayloadPriceVal;
	}

	public String getPayloadPriceCurrency() {
		return mPayloadCurrency;
	}

	public String getPayloadAppID() {
		return mPayloadAppId;
	}

	public String getPayloadP4PSsoId() {
		return mPayloadP4PSsoId;
	}

	public String getPayloadUDID() {
		return mPayloadUdid;
	}

	/**
	 * Uses the attached document's group first, then looks the payload group id up in the app
	 * state. It returns null when the state or its places are missing.
	 */
	public PdfGroup getPdfGroup() {
		if (mDoc != null)
			return mDoc.getGroup();
		else if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null)
			return App.get().getState().getPdfPlaces().findGroupById(getPayloadGroupId());
		else
			return null;
	}

	public AboProduct getAboProduct() {
		if (mProduct != null)
			return mProduct;
		PdfGroup pdfGroup = getPdfGroup();
		// A found product is cached in `mProduct`, so later calls and `isConsumable` use it.
		if (pdfGroup != null) mProduct = pdfGroup.getProductById(getPayloadP4PProductId());
		return mProduct;
	}

	/**
	 * Looks the document up in the current state, then in the archive, then by the group's single purchase product.
	 */
	public PdfDocument getDoc() {
		// The resolved document is cached in `mDoc`. Without an app state holding places it
		// returns null without trying the archive.
		if (mDoc != null)
			return mDoc;
		if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
			int docId = getPayloadDocId();
			mDoc = App.get().getState().getPdfPlaces().findDocumentById(docId);
			if (mDoc == null)
				mDoc = App.get().archive().getDocument(docId);
			if (mDoc == null) {
				PdfGroup group = getPdfGroup();
				AboProduct product = getAboProduct();
				// The single-purchase lookup is skipped for consumable products.
				if (group != null && product != null && !product.isConsumable()) {
					mDoc = group.getDocumentWithSinglePurchaseProduct(product);
				}
			}
			return mDoc;
		}
		return null;
	}

	public Date getDocDate() {
		return mDocDate;
	}


	/**
	 * Two tags match on purchase type, release date, group and product id. The document id is not
	 * compared.
	 */
	public boolean isSamePurchaseItem(PurchaseTag other) {
		if (other == null)
			return false;
		if (this.mPayloadPurchaseType != other.mPayloadPurchaseType)
			return false;
		if (!this.mDocDate.equals(other.mDocDate))
			return false;

		// A negative parent group id means a top-level group, so the group ids themselves are
		// compared. Otherwise only the parents are compared: for example, two tags under parent 5
		// but with groups 7 and 8 still match.
		if (this.mPayloadParentGroupId < 0) {
			if (this.mPayloadGroupId != other.mPayloadGroupId)
				return false;
		} else {
			if (this.mPayloadParentGroupId != other.mPayloadParentGroupId)
				return false;
		}

		if (!this.mPayloadP4PProductId.equals(other.mPayloadP4PProductId))
			return false;

		return true;
	}

	public PdfBundle getBundle() {
		return mBundle;
	}
}
