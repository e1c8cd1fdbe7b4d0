package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One issue of a PDF group as the places feed describes it: dates, sizes, cover and zip URLs.
 * Two documents are equal when their ids are.
 */
public class PdfDocument {

	/** the format of "release_date_full" in the feed and of getReleaseDateFullStr() */
	public static final String RELEASE_DATE_FULL_FORMAT = "dd/MM/yy";
	/** used for "pdf_update" when the config names no format */
	public static final String DEFAULT_JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	protected static final int SERIAL_VERSION = 1;

	/** newest release first; documents of one day by descending id */
	public static final Comparator<PdfDocument> RELEASE_DATE_COMPARATOR = new Comparator<PdfDocument>() {
		@Override
		public int compare(PdfDocument d1, PdfDocument d2) {
			long t1 = d1.getReleaseDateFull() != null ? d1.getReleaseDateFull().getTime() : 0;
			long t2 = d2.getReleaseDateFull() != null ? d2.getReleaseDateFull().getTime() : 0;
			if (t1 != t2)
				return t1 > t2 ? -1 : 1;
			return d1.getId() > d2.getId() ? -1 : (d1.getId() == d2.getId() ? 0 : 1);
		}
	};

	protected int mId;
	protected int mGroupId;
	protected int mParentId = -1;
	protected PdfGroup mGroup;
	protected String mName;
	protected Date mReleaseDateFull;
	protected String mReleaseDateFullStr;
	protected Date mPdfUpdate;
	protected long mPdfSize;
	protected long mMediaSize;
	protected String mCoverUrl;
	protected String mCoverUrlBig;
	protected String mCoverVersion;
	protected String[] mZipUrls = new String[0];
	protected int mPagesCount;
	protected boolean mFlagPageByPage;
	protected String mPdfZipPPDUrlTemplate;
	protected String mPdfAkamaiZipPPDUrlTemplate;
	protected String mSinglePurchaseProductId;

	protected PdfDocument() {
	}

	/** a copy of doc's data, for subclasses */
	protected PdfDocument(PdfDocument doc) {
		mId = doc.mId;
		mGroupId = doc.mGroupId;
		mParentId = doc.mParentId;
		mGroup = doc.mGroup;
		mName = doc.mName;
		mReleaseDateFull = doc.mReleaseDateFull;
		mReleaseDateFullStr = doc.mReleaseDateFullStr;
		mPdfUpdate = doc.mPdfUpdate;
		mPdfSize = doc.mPdfSize;
		mMediaSize = doc.mMediaSize;
		mCoverUrl = doc.mCoverUrl;
		mCoverUrlBig = doc.mCoverUrlBig;
		mCoverVersion = doc.mCoverVersion;
		mZipUrls = doc.mZipUrls;
		mPagesCount = doc.mPagesCount;
		mFlagPageByPage = doc.mFlagPageByPage;
		mPdfZipPPDUrlTemplate = doc.mPdfZipPPDUrlTemplate;
		mPdfAkamaiZipPPDUrlTemplate = doc.mPdfAkamaiZipPPDUrlTemplate;
		mSinglePurchaseProductId = doc.mSinglePurchaseProductId;
	}

	/**
	 * Reads one document of the places feed. "media_size", "pdf_size" and "release_date_full"
	 * (dd/MM/yy) are required; places is the feed the document comes from.
	 */
	public static PdfDocument fromJSON(JSONObject json, PdfGroup group, PdfPlaces places) throws JSONException {
		PdfDocument d = new PdfDocument();
		d.mId = json.getInt("id");
		d.mGroup = group;
		d.mGroupId = group != null ? group.getGroupId() : json.optInt("group_id", -1);
		d.mParentId = json.optInt("parent_id", -1);
		d.mName = json.optString("name", group != null ? group.getName() : "");
		d.mPdfSize = json.getLong("pdf_size");
		d.mMediaSize = json.getLong("media_size");
		d.mReleaseDateFullStr = json.getString("release_date_full");
		try {
			d.mReleaseDateFull = new SimpleDateFormat(RELEASE_DATE_FULL_FORMAT, Locale.US).parse(d.mReleaseDateFullStr);
		} catch (ParseException e) {
			throw new JSONException("release_date_full: " + d.mReleaseDateFullStr);
		}
		String upd = json.optString("pdf_update", "");
		if (upd.length() > 0) {
			try {
				d.mPdfUpdate = new SimpleDateFormat(jsonDateFormat(), Locale.US).parse(upd);
			} catch (ParseException e) {
				throw new JSONException("pdf_update: " + upd);
			}
		} else {
			d.mPdfUpdate = d.mReleaseDateFull;
		}
		d.mCoverUrl = places != null ? places.absoluteUrl(json.optString("cover_url", null)) : json.optString("cover_url", null);
		d.mCoverUrlBig = places != null ? places.absoluteUrl(json.optString("cover_url_big", null)) : json.optString("cover_url_big", null);
		d.mCoverVersion = json.optString("cover_version", d.mPdfUpdate != null ? Long.toString(d.mPdfUpdate.getTime()) : "");
		List<String> urls = new ArrayList<String>();
		JSONArray zipUrls = json.optJSONArray("zip_urls");
		for (int i = 0; zipUrls != null && i < zipUrls.length(); i++)
			urls.add(places != null ? places.absoluteUrl(zipUrls.getString(i)) : zipUrls.getString(i));
		d.mZipUrls = urls.toArray(new String[0]);
		d.mPagesCount = json.optInt("pages", 0);
		d.mFlagPageByPage = json.optBoolean("page_by_page", false);
		d.mPdfZipPPDUrlTemplate = json.optString("ppd_zip_url_template", null);
		d.mPdfAkamaiZipPPDUrlTemplate = json.optString("ppd_akamai_zip_url_template", null);
		d.mSinglePurchaseProductId = json.optString("product_id", null);
		return d;
	}

	static String jsonDateFormat() {
		if (C.get != null && C.get.PRIMARY_JSON_DATE_FORMAT != null && C.get.PRIMARY_JSON_DATE_FORMAT.length() > 0)
			return C.get.PRIMARY_JSON_DATE_FORMAT;
		return DEFAULT_JSON_DATE_FORMAT;
	}

	public void serialize(DataOutput out) throws IOException {
		out.writeInt(SERIAL_VERSION);
		out.writeInt(mId);
		out.writeInt(mGroupId);
		out.writeInt(mParentId);
		writeStr(out, mName);
		out.writeLong(mReleaseDateFull != null ? mReleaseDateFull.getTime() : Long.MIN_VALUE);
		writeStr(out, mReleaseDateFullStr);
		out.writeLong(mPdfUpdate != null ? mPdfUpdate.getTime() : Long.MIN_VALUE);
		out.writeLong(mPdfSize);
		out.writeLong(mMediaSize);
		writeStr(out, mCoverUrl);
		writeStr(out, mCoverUrlBig);
		writeStr(out, mCoverVersion);
		out.writeInt(mZipUrls.length);
		for (String u : mZipUrls)
			writeStr(out, u);
		out.writeInt(mPagesCount);
		out.writeBoolean(mFlagPageByPage);
		writeStr(out, mPdfZipPPDUrlTemplate);
		writeStr(out, mPdfAkamaiZipPPDUrlTemplate);
		writeStr(out, mSinglePurchaseProductId);
	}

	public static PdfDocument deserialize(DataInput in) throws IOException {
		PdfDocument d = new PdfDocument();
		d.read(in);
		return d;
	}

	protected void read(DataInput in) throws IOException {
		int ver = in.readInt();
		if (ver != SERIAL_VERSION)
			throw new IOException("unknown PdfDocument version " + ver);
		mId = in.readInt();
		mGroupId = in.readInt();
		mParentId = in.readInt();
		mName = readStr(in);
		long t = in.readLong();
		mReleaseDateFull = t == Long.MIN_VALUE ? null : new Date(t);
		mReleaseDateFullStr = readStr(in);
		t = in.readLong();
		mPdfUpdate = t == Long.MIN_VALUE ? null : new Date(t);
		mPdfSize = in.readLong();
		mMediaSize = in.readLong();
		mCoverUrl = readStr(in);
		mCoverUrlBig = readStr(in);
		mCoverVersion = readStr(in);
		mZipUrls = new String[in.readInt()];
		for (int i = 0; i < mZipUrls.length; i++)
			mZipUrls[i] = readStr(in);
		mPagesCount = in.readInt();
		mFlagPageByPage = in.readBoolean();
		mPdfZipPPDUrlTemplate = readStr(in);
		mPdfAkamaiZipPPDUrlTemplate = readStr(in);
		mSinglePurchaseProductId = readStr(in);
	}

	static void writeStr(DataOutput out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null)
			out.writeUTF(s);
	}

	static String readStr(DataInput in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	public int getId() {
		return mId;
	}

	public int getGroupId() {
		return mGroupId;
	}

	public int getParentId() {
		return mParentId;
	}

	/** the group of the current places with this document's group id, else the one it was read with */
	public PdfGroup getGroup() {
		App app = App.get();
		if (app != null && app.getState() != null && app.getState().getPdfPlaces() != null) {
			PdfGroup g = app.getState().getPdfPlaces().findGroupById(mGroupId);
			if (g != null)
				return g;
		}
		return mGroup;
	}

	public String getName() {
		return mName;
	}

	public Date getReleaseDateFull() {
		return mReleaseDateFull;
	}

	/** the release date as the feed gives it (dd/MM/yy) */
	public String getReleaseDateFullStr() {
		if (mReleaseDateFullStr == null && mReleaseDateFull != null)
			mReleaseDateFullStr = new SimpleDateFormat(RELEASE_DATE_FULL_FORMAT, Locale.US).format(mReleaseDateFull);
		return mReleaseDateFullStr;
	}

	/** when the files were last changed on the server */
	public Date getPdfUpdate() {
		return mPdfUpdate;
	}

	/** bytes to download: the issue zip */
	public long getPdfSize() {
		return mPdfSize;
	}

	public long getMediaSize() {
		return mMediaSize;
	}

	/** the cover to load (reachable URL); big falls back to the small cover */
	public String getCoverUrl(boolean big) {
		String url = big && mCoverUrlBig != null && mCoverUrlBig.length() > 0 ? mCoverUrlBig : mCoverUrl;
		return url != null ? HttpHelper.resolveUrl(url) : null;
	}

	/** changes when the cover changes; the cache key of the cover image */
	public String getCoverVersion() {
		return mCoverVersion;
	}

	/** the issue zip's URLs as the feed gives them, tried in this order */
	public String[] getZipUrls() {
		return mZipUrls;
	}

	public int getPagesCount() {
		return mPagesCount;
	}

	public boolean getFlagPageByPage() {
		return mFlagPageByPage;
	}

	public String getPdfZipPPDUrlTemplate() {
		return mPdfZipPPDUrlTemplate;
	}

	public String getPdfAkamaiZipPPDUrlTemplate() {
		return mPdfAkamaiZipPPDUrlTemplate;
	}

	/** the product this issue is sold under one by one, null if none */
	public String getSinglePurchaseProductId() {
		return mSinglePurchaseProductId;
	}

	/** the event name under which this document's zip dir reports its state */
	public String getEvQueueZipDirEvent() {
		return App.get().getZipDirForDoc(this).getEvQueueZipDirEvent();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PdfDocument && ((PdfDocument) o).mId == mId;
	}

	@Override
	public int hashCode() {
		return mId;
	}

	@Override
	public String toString() {
		return "PdfDocument[" + mId + " " + mName + " " + getReleaseDateFullStr() + "]";
	}
}
