package com.obnomex.uilib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.util.AppsUtil;

/**
 * Occasionally slightly nudges and reminds user to rate the app.
 * <p>
 * Basic structure:</br>
1. init() at app launch or in another Activity.</br>
2. onUserInteraction() or another user-action callback, have it called at arbitrary points.</br>
3. consume() prevents showing the dialog again for the current app version.</br>
4. onSuccessfulPurchase(), if you will be calling it, must be placed before all onUserInteraction() calls.</br>
 */
public class RatePopup
{
	/**
	 * Preference file holding all persisted state of this class. All fields are static, so there
	 * is one state per process.
	 */
	private static final String KEY_FILE = "rpspstore";

	private static final String KEY_version_code = "consumedVC";
	private static final String KEY_last_version_code = "lpvc";
	private static final String KEY_purchase_count = "pcinvc";

	/** Time from which the dialog may be shown. */
	private static final String KEY_time = "timeToAllowMs";

	private static boolean initialized;
	private static boolean purchaseCountedThisVersion;
	/**
	 * Starts as true, so nothing can show before init.
	 */
	private static boolean consumedThisVersion = true;
	private static int interactionThreshold = Integer.MAX_VALUE; // count user interactions as this many, before to consider it appropriate to offer to rate the app
	static long delayMs;
	/** Time at which to allow launching the dialog in milliseconds */
	static long timeToAllowMs;

	private static int purchaseCount;
	private static int purchaseThreshold = 0; // require this many purchases to consider interaction as relevant

	/**
	 * Kept in memory only; it restarts at 0 in each process.
	 */
	private static int interactionCount; // counted user interactions

	/**
	 * Returns 0 if the package info cannot be read.
	 */
	public static int getAppVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;

		} catch (Throwable t) {
		}

		return 0;
	}

	public static void init(Activity mainActivity, int interactionThreshold, long delayMs) {
		init (mainActivity, interactionThreshold, delayMs, 1);
	}

	/**
	 * Call this base method after a purchase; counts the purchases of the current app version.
	 * @param activity
	 */
	public static void onSuccessfulPurchase(Activity activity) {
		if (!initialized) return;
		saveInt(activity, KEY_last_version_code, getAppVersionCode(activity));
		purchaseCountedThisVersion = true;

		// Re-reads the stored count rather than trusting the static field.
		purchaseCount = activity.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE)
				.getInt(KEY_purchase_count, 0);
		++purchaseCount;
		saveInt(activity, KEY_purchase_count, purchaseCount);
	}

	/** To be called on key user interaction occurrence: such as button click, new page opened,
	 * etc. Actual dialog popup is done using Activity.runOnUIThread anyway. */
	public static void onUserInteraction(Activity activity) {
		if (!initialized) return;

		// Interactions count only once the version is not consumed and enough purchases exist in
		// this version.
		if (consumedThisVersion
			 || !purchaseCountedThisVersion || purchaseCount < purchaseThreshold)
			return;

		++interactionCount;

		Log.i("rate", (new StringBuilder()).append("onUserInteractionCount=").
				append(interactionCount).toString());

		// Once the threshold is reached, one dialog is posted and no further one is posted in this
		// process until consume or postponeDialog moves timeToAllowMs or sets consumedThisVersion.
		// A stored time of 0 allows it at once.
		if (interactionCount >= interactionThreshold
				&& System.currentTimeMillis() > timeToAllowMs) {
			timeToAllowMs = Long.MAX_VALUE; // in memory only, while the dialog is pending
			activity.runOnUiThread(new RatePopupDialogRunnable(activity));
		}

	}

	/** Postpones the dialog by the configured delay. */
	static void postponeDialog(Activity activity) {
		// With a delayMs of 86400000, the dialog is allowed again one day from now.
		timeToAllowMs = System.currentTimeMillis() + delayMs;
		saveLong(activity, KEY_time, timeToAllowMs);
	}

	/** Opens the store page of the app and marks the current version as consumed. */
	static void openStore(Activity activity) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(AppsUtil.getStoreLink(App.get().AMAZON_KINDLE(), activity.getPackageName()))));
			// The version is consumed only if the store activity started without throwing.
			consume(activity);
		} catch (Throwable t) {
		}
	}

	static void consume(Activity activity) {
		consumedThisVersion = true;
		saveInt(activity, KEY_version_code, getAppVersionCode(activity));

		SharedPreferences mPrefs = activity.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
		Editor ed = mPrefs.edit();
		ed.putLong(KEY_time, 0L);
		ed.commit();
	}

	/**
	 * Loads the stored state; only the first call has an effect.
	 */
	public static void init(Activity activity, int interactionThreshold, long delayMs, int purchaseThreshold) {
		if (initialized) return;

		// The threshold is clamped to at least 1.
		RatePopup.interactionThreshold = interactionThreshold < 1 ? 1: interactionThreshold;
		RatePopup.delayMs = delayMs;
		RatePopup.purchaseThreshold = purchaseThreshold;

		int versionCode = getAppVersionCode(activity);
		int consumedVC = activity.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE)
				.getInt(KEY_version_code, -1);
		int lastPurchaseVC = activity.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE)
				.getInt(KEY_last_version_code, -1);
		purchaseCount = activity.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE)
				.getInt(KEY_purchase_count, 0);

		// A stored consumed version from an older release does not block the dialog in a new one.
		consumedThisVersion = versionCode == consumedVC;
		// A purchaseThreshold of 0 lifts the purchase requirement.
		purchaseCountedThisVersion = versionCode == lastPurchaseVC || purchaseThreshold == 0;
		// Purchases from an earlier version do not count, so the stored count goes back to 0.
		if (!purchaseCountedThisVersion)
			saveInt(activity, KEY_purchase_count, 0);

		timeToAllowMs = activity.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE)
				.getLong(KEY_time, 0L);
		initialized = true;
	}

	private static void saveLong(Context context, String key, long value) {
		SharedPreferences prefs = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	private static void saveInt(Context context, String key, int value) {
		SharedPreferences prefs = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
}
