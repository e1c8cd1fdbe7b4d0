package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A PDF place: a publication with its documents, products and sub groups (regional editions).
 */
public class PdfGroup {

	/** Flags and keys of a group as the places feed sends them under "properties". */
	public static class Properties {
		protected String mUniqueKey = "";
		protected boolean mFlagPageByPageDownload;
		protected boolean mFree;

		public static Properties fromJSON(JSONObject json) {
			Properties p = new Properties();
			if (json != null) {
				p.mUniqueKey = json.optString("unique_key", "");
				p.mFlagPageByPageDownload = json.optBoolean("page_by_page_download", false);
				p.mFree = json.optBoolean("free", false);
			}
			return p;
		}

		/** "main", "magazine", "prospect", "demo" or another key of the feed, never null */
		public String getUniqueKey() {
			return mUniqueKey;
		}

		public boolean getFlagPageByPageDownload() {
			return mFlagPageByPageDownload;
		}

		/** documents of a free group can be read by everyone */
		public boolean isFree() {
			return mFree;
		}
	}

	protected int mGroupId;
	protected int mParentGroupId = -1;
	protected String mName;
	protected Properties mProperties = new Properties();
	protected List<PdfDocument> mDocuments = new ArrayList<PdfDocument>();
	protected List<PdfGroup> mSubGroups = new ArrayList<PdfGroup>();
	protected List<AboProduct> mProducts = new ArrayList<AboProduct>();
	protected List<PdfBundle> mBundles = new ArrayList<PdfBundle>();

	public static PdfGroup fromJSON(JSONObject json, PdfGroup parent, PdfPlaces places) throws JSONException {
		PdfGroup g = new PdfGroup();
		g.mGroupId = json.getInt("id");
		g.mParentGroupId = parent != null ? parent.mGroupId : json.optInt("parent_id", -1);
		g.mName = json.optString("name", "");
		g.mProperties = Properties.fromJSON(json.optJSONObject("properties"));
		JSONArray products = json.optJSONArray("products");
		for (int i = 0; products != null && i < products.length(); i++)
			g.mProducts.add(AboProduct.fromJSON(products.getJSONObject(i)));
		JSONArray docs = json.optJSONArray("documents");
		for (int i = 0; docs != null && i < docs.length(); i++)
			g.mDocuments.add(PdfDocument.fromJSON(docs.getJSONObject(i), g, places));
		JSONArray bundles = json.optJSONArray("bundles");
		for (int i = 0; bundles != null && i < bundles.length(); i++)
			g.mBundles.add(PdfBundle.fromJSON(bundles.getJSONObject(i), g));
		JSONArray subs = json.optJSONArray("subgroups");
		for (int i = 0; subs != null && i < subs.length(); i++)
			g.mSubGroups.add(PdfGroup.fromJSON(subs.getJSONObject(i), g, places));
		return g;
	}

	/** The groups of the current app state with these ids, in the order given; unknown ids are skipped. */
	public static List<PdfGroup> convertFromIdsArrayList(ArrayList<Integer> ids) {
		List<PdfGroup> groups = new ArrayList<PdfGroup>();
		if (ids == null || App.get() == null || App.get().getState() == null || App.get().getState().getPdfPlaces() == null)
			return groups;
		PdfPlaces places = App.get().getState().getPdfPlaces();
		for (Integer id : ids) {
			PdfGroup g = id != null ? places.findGroupById(id) : null;
			if (g != null)
				groups.add(g);
		}
		return groups;
	}

	public int getGroupId() {
		return mGroupId;
	}

	/** -1 for a top-level group */
	public int getParentGroupId() {
		return mParentGroupId;
	}

	public String getName() {
		return mName;
	}

	public Properties getProperties() {
		return mProperties;
	}

	public List<PdfDocument> getDocuments() {
		return mDocuments;
	}

	public List<PdfGroup> getSubGroups() {
		return mSubGroups;
	}

	public List<AboProduct> getProducts() {
		return mProducts;
	}

	public List<PdfBundle> getBundles() {
		return mBundles;
	}

	public PdfDocument getDocumentById(int id) {
		for (PdfDocument doc : mDocuments) {
			if (doc.getId() == id)
				return doc;
		}
		return null;
	}

	/** the document released on the same day as date */
	public PdfDocument getDocumentByDate(Date date) {
		if (date == null)
			return null;
		Calendar want = Calendar.getInstance();
		want.setTime(date);
		Calendar c = Calendar.getInstance();
		for (PdfDocument doc : mDocuments) {
			if (doc.getReleaseDateFull() == null)
				continue;
			c.setTime(doc.getReleaseDateFull());
			if (c.get(Calendar.YEAR) == want.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == want.get(Calendar.DAY_OF_YEAR))
				return doc;
		}
		return null;
	}

	/** the newest document, null for an empty group */
	public PdfDocument getLatestDoc() {
		PdfDocument latest = null;
		for (PdfDocument doc : mDocuments) {
			if (latest == null || PdfDocument.RELEASE_DATE_COMPARATOR.compare(doc, latest) < 0)
				latest = doc;
		}
		return latest;
	}

	public AboProduct getProductById(String productId) {
		if (productId == null)
			return null;
		for (AboProduct p : mProducts) {
			if (productId.equals(p.getProductId()))
				return p;
		}
		return null;
	}

	/** the newest document sold one by one under this product, null if none */
	public PdfDocument getDocumentWithSinglePurchaseProduct(AboProduct product) {
		if (product == null)
			return null;
		PdfDocument found = null;
		for (PdfDocument doc : mDocuments) {
			if (product.getProductId().equals(doc.getSinglePurchaseProductId())
					&& (found == null || PdfDocument.RELEASE_DATE_COMPARATOR.compare(doc, found) < 0))
				found = doc;
		}
		return found;
	}

	/**
	 * The document a purchase of this product is for: the one sold under it, else (a
	 * subscription) the newest document.
	 */
	public PdfDocument getDocumentForProduct(AboProduct product) {
		if (product == null)
			return null;
		PdfDocument doc = getDocumentWithSinglePurchaseProduct(product);
		if (doc == null && product.isSubscription())
			doc = getLatestDoc();
		return doc;
	}

	@Override
	public String toString() {
		return "PdfGroup[" + mGroupId + " " + mName + "]";
	}
}
