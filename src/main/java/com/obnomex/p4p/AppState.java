package com.obnomex.p4p;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfPlaces;

/**
 * The result of one app init: a status code, the main JSON and the PDF places. It is the payload
 * of "evAppInitDone".
 */
public class AppState {

	/** loaded from the content server at the app's first init */
	public static final int STATUS_OK = 1;
	/** loaded again from the content server (a later init) */
	public static final int STATUS_OK_REINIT = 2;
	/** the server could not be reached: the last stored copy is used */
	public static final int STATUS_OK_OFFLINE = 3;
	/** no network and nothing stored */
	public static final int STATUS_FAILED_NO_NETWORK = -1;
	/** the server failed or sent what could not be read, and nothing stored */
	public static final int STATUS_FAILED_SERVER = -2;

	protected final int mStatusCode;
	protected final MainJSON mMainJSON;
	protected final PdfPlaces mPdfPlaces;
	protected final long mCreated = System.currentTimeMillis();

	public AppState(int statusCode) {
		this(statusCode, null, null);
	}

	public AppState(int statusCode, MainJSON mainJSON, PdfPlaces places) {
		mStatusCode = statusCode;
		mMainJSON = mainJSON;
		mPdfPlaces = places;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	/** true for the statuses 1, 2 and 3 */
	public boolean isOk() {
		return mStatusCode > 0;
	}

	public MainJSON getMainJSON() {
		return mMainJSON;
	}

	public PdfPlaces getPdfPlaces() {
		return mPdfPlaces;
	}

	public long getCreated() {
		return mCreated;
	}
}
