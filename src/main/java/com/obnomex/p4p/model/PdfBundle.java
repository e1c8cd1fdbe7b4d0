package com.obnomex.p4p.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bundle offer of a group: bought through one product, it is bound to the document it is
 * offered with.
 */
public class PdfBundle {

	protected int mId;
	protected String mProductId;
	protected int mPurchaseDocumentId;
	protected PdfGroup mPurchaseGroup;

	public static PdfBundle fromJSON(JSONObject json, PdfGroup group) throws JSONException {
		PdfBundle b = new PdfBundle();
		b.mId = json.getInt("id");
		b.mProductId = json.getString("product_id");
		b.mPurchaseDocumentId = json.optInt("document_id", -1);
		b.mPurchaseGroup = group;
		return b;
	}

	public int getId() {
		return mId;
	}

	public String getProductId() {
		return mProductId;
	}

	public PdfGroup getPurchaseGroup() {
		return mPurchaseGroup;
	}

	/** the bundle's document, or the group's newest one when the bundle names none */
	public PdfDocument getPurchaseDocument() {
		PdfDocument doc = mPurchaseGroup.getDocumentById(mPurchaseDocumentId);
		return doc != null ? doc : mPurchaseGroup.getLatestDoc();
	}
}
