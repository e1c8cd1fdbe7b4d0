// Stand-in for Firebase Crashlytics: com.google.firebase.crashlytics.FirebaseCrashlytics.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Writes the collection switch to the log; no reports leave the device. */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "collection " + (enabled ? "enabled" : "disabled"));
    }
}
