/*
 * Singleton wrapper over Firebase Analytics and Crashlytics. init creates the analytics instance
 * once and ignores later calls. The event-logging methods and the subscription property do nothing
 * before init or while the consent manager reports Firebase inactive. Ad personalization, the
 * collection switch and Crashlytics do not check consent.
 */
package com.obnomex.baseapp.logic;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obnomex.baseapp.cmp.ConsentManager;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Wrapper around Firebase analytics. Event logging and the subscription status are only
 * passed on when consent for Firebase is given.
 */
@SuppressWarnings("unused")
public enum TrackingWrapper {

    INSTANCE;

    public final static String PARAM_NAME_VALUE = "value";
    public final static String TAG = TrackingWrapper.class.getSimpleName();
    /**
     * Set once by init; the logging, subscription and collection methods return early while it is
     * null.
     */
    private FirebaseAnalytics analytics;

    public void enableAdsPersonalization(boolean enable) {
        if (enable) analytics.setUserProperty(
                FirebaseAnalytics.UserProperty.ALLOW_PERSONALIZED_ADS, "true");
        else analytics.setUserProperty(
                FirebaseAnalytics.UserProperty.ALLOW_PERSONALIZED_ADS, "false");
    }

    public void enableCrashlytics(boolean enabled) {
        // Any exception from Crashlytics is printed and swallowed, so the caller never sees a
        // failure.
        try {
            if (enabled) {
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            } else {
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(Context context) {
        if (context == null)
            return;
        // A second call keeps the first instance, so a context passed later has no effect.
        if (analytics != null)
            return;
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String event) {
        if (!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.FIREBASE))
            return;
        if (null == analytics)
            return;
        analytics.logEvent(event, null);
    }

    public void setEnabled(boolean isEnabled) {
        if (analytics == null) {
            return;
        }

        analytics.setAnalyticsCollectionEnabled(isEnabled);
    }

    public void setSubscriptionStatus(boolean isSubscriber) {
        if (!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.FIREBASE))
            return;
        if (null == analytics)
            return;
        analytics.setUserProperty("user_status", isSubscriber ? "subscriber" : "non-subscriber");
    }

    public void logEvent(String event, String value) {
        if (!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.FIREBASE))
            return;
        if (null == analytics)
            return;
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_NAME_VALUE, value);
        analytics.logEvent(event, bundle);
    }

    public void logEvent(JSONObject eventData) {
        if (!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.FIREBASE))
            return;
        if (null == analytics)
            return;
        if (null == eventData)
            return;

        // An object without a non-empty "name" is dropped entirely.
        String eventName = eventData.optString("name", "");
        if (eventName.isEmpty())
            return;

        // Stays null when the object holds only name or event keys, so the event is logged with no
        // parameters.
        Bundle bundle = null;
        Iterator<String> itr = eventData.keys();
        while (itr.hasNext()) {
            // A failure on one key skips only that key; the loop goes on.
            try {
                String key = itr.next();
                // Keys "event" and "name", in any letter case, are not copied as parameters.
                if (key.equalsIgnoreCase("event") || key.equalsIgnoreCase("name"))
                    continue;
                if (null == bundle)
                    bundle = new Bundle();
                Object o = eventData.get(key);
                // Only String, Integer and Long values are kept. For example,
                // {"name":"share","count":3,"ratio":0.5} logs "share" with count=3 and no ratio.
                if (o instanceof String) {
                    bundle.putString(key, (String) o);
                } else if (o instanceof Integer) {
                    bundle.putInt(key, (Integer) o);
                } else if (o instanceof Long) {
                    bundle.putLong(key, (Long) o);
                }
            } catch (Exception ignored) {
            }
        }

        analytics.logEvent(eventName, bundle);
    }
}
