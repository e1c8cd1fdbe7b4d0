package com.obnomex.p4p;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;
import java.util.UUID;

/**
 * The device's settings towards the content platform: the device id (UDID), the app id the
 * platform assigned, the signed-in user's SSO id and the country; plus the network check.
 */
public class Settings {

	/** the key of the feedback address used for countries without their own */
	public static String DEFAULT_COUNTRY_CODE = "DEFAULT";

	private static final String KEY_UDID = "udid";
	private static final String KEY_APP_ID = "appId";
	private static final String KEY_SSO_ID = "p4pSsoId";

	private static Settings instance;

	private final SharedPreferences mPrefs;

	protected Settings(Context ctx) {
		String name = C.get != null && C.get.SETTINGS_SK != null && C.get.SETTINGS_SK.length() > 0 ? C.get.SETTINGS_SK : "p4pSettings";
		mPrefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static synchronized Settings init(Context ctx) {
		instance = new Settings(ctx.getApplicationContext());
		return instance;
	}

	/** null before the app has started */
	public static synchronized Settings get() {
		if (instance == null && App.get() != null)
			instance = new Settings(App.get());
		return instance;
	}

	/** true when a network connection is up */
	public static boolean hasNetwork() {
		App app = App.get();
		if (app == null)
			return false;
		try {
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
			return info != null && info.isConnected();
		} catch (Throwable t) {
			return false;
		}
	}

	/** this installation's id, made once */
	public synchronized String getUDID() {
		String udid = mPrefs.getString(KEY_UDID, null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			mPrefs.edit().putString(KEY_UDID, udid).apply();
		}
		return udid;
	}

	public String getUDIDForFeedback() {
		return getUDID();
	}

	/** the app id from the last main JSON, "" before the first init */
	public String getAppId() {
		return mPrefs.getString(KEY_APP_ID, "");
	}

	public void setAppId(String appId) {
		mPrefs.edit().putString(KEY_APP_ID, appId).apply();
	}

	/** the SSO id of the signed-in user, null if none */
	public String getP4PSsoId() {
		return mPrefs.getString(KEY_SSO_ID, null);
	}

	public void setP4PSsoId(String ssoId) {
		if (ssoId == null)
			mPrefs.edit().remove(KEY_SSO_ID).apply();
		else
			mPrefs.edit().putString(KEY_SSO_ID, ssoId).apply();
	}

	/** the device's country (upper case), DEFAULT_COUNTRY_CODE if it has none */
	public String getCountryCode() {
		String cc = Locale.getDefault().getCountry();
		return cc == null || cc.length() == 0 ? DEFAULT_COUNTRY_CODE : cc.toUpperCase(Locale.US);
	}

	/** the device's language in the device's country */
	public Locale getLocaleForCountryCode() {
		String cc = getCountryCode();
		return new Locale(Locale.getDefault().getLanguage(), DEFAULT_COUNTRY_CODE.equals(cc) ? "" : cc);
	}
}
