package com.obnomex.p4p.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's main JSON from the content server: app id, the URL of the PDF places, the parameters
 * map (URLs and settings read by the app's features) and the feedback mail addresses by country.
 */
public class MainJSON {

	protected String mRaw;
	protected String mAppId;
	protected String mCompanyId;
	protected String mPdfPlacesUrl;
	protected boolean mSecureDownload;
	protected Map<String, String> mParameters = new HashMap<String, String>();
	protected Map<String, String> mFeedbackEmails = new HashMap<String, String>();

	/**
	 * @param sourceUrl the URL the main JSON was read from; a relative places URL is resolved
	 *                  against it
	 */
	public static MainJSON fromJSON(String raw, String sourceUrl) throws JSONException {
		JSONObject json = new JSONObject(raw);
		MainJSON m = new MainJSON();
		m.mRaw = raw;
		m.mAppId = json.getString("appId");
		m.mCompanyId = json.optString("companyId", "");
		m.mPdfPlacesUrl = json.getString("pdfPlacesUrl");
		try {
			m.mPdfPlacesUrl = new java.net.URL(new java.net.URL(sourceUrl), m.mPdfPlacesUrl).toString();
		} catch (Exception ignore) {
		}
		m.mSecureDownload = json.optBoolean("secureDownload", false);
		readMap(json.optJSONObject("parameters"), m.mParameters);
		readMap(json.optJSONObject("feedbackEmails"), m.mFeedbackEmails);
		return m;
	}

	private static void readMap(JSONObject obj, Map<String, String> into) throws JSONException {
		if (obj == null)
			return;
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			into.put(k, obj.get(k).toString());
		}
	}

	/** the JSON text as received */
	public String getRaw() {
		return mRaw;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getCompanyId() {
		return mCompanyId;
	}

	public String getPdfPlacesUrl() {
		return mPdfPlacesUrl;
	}

	public boolean isSecureDownload() {
		return mSecureDownload;
	}

	/** every parameter value as a string (objects as their JSON text) */
	public Map<String, String> getParameters() {
		return mParameters;
	}

	public String getParameter(String key) {
		return mParameters.get(key);
	}

	/** country code (or Settings.DEFAULT_COUNTRY_CODE) to feedback address */
	public Map<String, String> getFeedbackEmails() {
		return mFeedbackEmails;
	}
}
