package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * The library's configuration, made once by the application's setupConfig(). The instance is
 * reached as C.get; the static flags switch library features on.
 */
public class C {

	/** the configuration in force (set by the constructor) */
	public static C get;

	/** live builds use the production base URL, others the staging one */
	public static boolean IS_LIVE_BUILD = true;
	/** the feedback mail names the app id */
	public static boolean USE_APPID = false;
	public static boolean USES_CLOUD = false;
	public static boolean USES_CLOUD_BOOKMARKS = false;
	public static boolean USES_LOCAL_LAST_READ_PAGE = false;
	public static boolean USES_PAGE_BY_PAGE_PDF = false;

	/** which crash-report app a build reports to; debug logging is off for LIVE */
	public enum HOCKEY_APPID {
		LIVE, BETA
	}

	public static HOCKEY_APPID HOCKEY_APPID_SETTING = HOCKEY_APPID.LIVE;

	public final String BUNDLE_ID;
	public final String APP_VERSION;
	public final String APP_NAME;
	public final String SETTINGS_SK;
	public final String HTTP_USERNAME;
	public final String HTTP_PASSWORD;
	public final String STA_BASE_URL;
	public final String PROD_BASE_URL;
	/** the base URL in force: production for live builds, else staging */
	public final String BASE_URL;
	/** after this many seconds a resumed app loads the main JSON and places again */
	public final int RE_INIT_INTERVAL_SEC;
	/** the company id of the content platform; empty: the main JSON's "companyId" is used */
	public String COMPANY_ID;
	/** a fixed User-Agent for the library's requests; empty: one is built from name and version */
	public final String HTTP_USER_AGENT;
	public final String ABO_STORE_SK;
	public final String ARCHIVE_STORE_SK;
	/** the date format of the date-time fields of the JSON feeds */
	public final String PRIMARY_JSON_DATE_FORMAT;
	public final String COUPON_PRODUCT_PREFFIX;
	public final String PRINTABO_PRODUCT_PREFFIX;
	public final String RESTORED_ABO_TRANSACTION_PREFFIX;
	/** the path of the main JSON below the base URL */
	public final String MAIN_JSON_PATH;

	public String PUSH_SENDER_ID;

	public C(String bundleId, String appVersion, String appName, String settingsSk, String httpUsername, String httpPassword,
			 String staBaseUrl, String prodBaseUrl, int reInitIntervalSec, String companyId, String httpUserAgent,
			 String aboStoreSk, String archiveStoreSk, String primaryJsonDateFormat, String couponProductPreffix,
			 String printaboProductPreffix, String restoredAboTransactionPreffix, String mainJsonPath) {
		BUNDLE_ID = bundleId;
		APP_VERSION = appVersion;
		APP_NAME = appName;
		SETTINGS_SK = settingsSk;
		HTTP_USERNAME = httpUsername;
		HTTP_PASSWORD = httpPassword;
		STA_BASE_URL = staBaseUrl;
		PROD_BASE_URL = prodBaseUrl;
		BASE_URL = IS_LIVE_BUILD ? prodBaseUrl : staBaseUrl;
		RE_INIT_INTERVAL_SEC = reInitIntervalSec;
		COMPANY_ID = companyId;
		HTTP_USER_AGENT = httpUserAgent;
		ABO_STORE_SK = aboStoreSk;
		ARCHIVE_STORE_SK = archiveStoreSk;
		PRIMARY_JSON_DATE_FORMAT = primaryJsonDateFormat;
		COUPON_PRODUCT_PREFFIX = couponProductPreffix;
		PRINTABO_PRODUCT_PREFFIX = printaboProductPreffix;
		RESTORED_ABO_TRANSACTION_PREFFIX = restoredAboTransactionPreffix;
		MAIN_JSON_PATH = mainJsonPath;
		get = this;
	}

	/** the main JSON's URL as configured (base URL + path) */
	public String getMainJsonUrl() {
		return BASE_URL + MAIN_JSON_PATH;
	}

	public String getHttpUserAgent() {
		if (HTTP_USER_AGENT != null && HTTP_USER_AGENT.length() > 0)
			return HTTP_USER_AGENT;
		return APP_NAME + "/" + APP_VERSION + " (Android " + getAndroidOsVersion() + "; " + getAndroidHardwareName() + ")";
	}

	public int getAppVersionCode(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public String getAndroidHardwareName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public String getAndroidOsVersion() {
		return Build.VERSION.RELEASE;
	}
}
