// Stand-in for Sourcepoint's GDPR consent library: com.sourcepoint.gdpr_cmplibrary.GDPRConsentLib (a consent stand-in).
package com.sourcepoint.gdpr_cmplibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A consent message without a consent server. run() hands a plain view with "Accept all" and
 * "Reject all" to the UI-ready callback, unless a choice was made on this install before; then it
 * reports that choice at once. showPm() always hands the view over. A press stores the choice and
 * reports the UI finished and the consent. Callbacks run on the main thread.
 */
public class GDPRConsentLib {
    private static final String TAG = "GDPRConsentLib";
    private static final String PREFS = "sp_gdpr_consent";
    private static final String KEY_ACCEPTED_ALL = "accepted_all";

    public interface OnConsentUIReadyCallback {
        void run(View view);
    }

    public interface OnConsentUIFinishedCallback {
        void run(View view);
    }

    public interface OnConsentReadyCallback {
        void run(GDPRUserConsent consent);
    }

    public interface OnErrorCallback {
        void run(ConsentLibException error);
    }

    private final Activity activity;
    private final OnConsentUIReadyCallback onConsentUIReady;
    private final OnConsentUIFinishedCallback onConsentUIFinished;
    private final OnConsentReadyCallback onConsentReady;
    private final String authId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View shownView;

    private GDPRConsentLib(Builder builder) {
        this.activity = builder.activity;
        this.onConsentUIReady = builder.onConsentUIReady;
        this.onConsentUIFinished = builder.onConsentUIFinished;
        this.onConsentReady = builder.onConsentReady;
        this.authId = builder.authId;
    }

    public static Builder newBuilder(Integer accountId, String property, Integer propertyId, String pmId, Activity activity) {
        return new Builder(activity);
    }

    /** Shows the consent message, or reports the choice already made on this install. */
    public void run() {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mainHandler.post(() -> {
            if (prefs.contains(KEY_ACCEPTED_ALL)) {
                report(new GDPRUserConsent(prefs.getBoolean(KEY_ACCEPTED_ALL, false)));
            } else {
                showView();
            }
        });
    }

    /** Shows the privacy manager: the same choice again. */
    public void showPm() {
        mainHandler.post(this::showView);
    }

    /** Closes a shown view without a choice; the flag changes nothing here. */
    public void closeAllViews(boolean flag) {
        mainHandler.post(() -> {
            View view = shownView;
            shownView = null;
            if (view != null && onConsentUIFinished != null) {
                onConsentUIFinished.run(view);
            }
        });
    }

    private void showView() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.WHITE);
        view.addView(choiceButton("Accept all", true));
        view.addView(choiceButton("Reject all", false));
        shownView = view;
        Log.i(TAG, "consent view ready (authId " + authId + ")");
        if (onConsentUIReady != null) {
            onConsentUIReady.run(view);
        }
    }

    private Button choiceButton(String text, final boolean acceptAll) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(v -> choose(acceptAll));
        return button;
    }

    private void choose(boolean acceptAll) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED_ALL, acceptAll).apply();
        View view = shownView;
        shownView = null;
        if (view != null && onConsentUIFinished != null) {
            onConsentUIFinished.run(view);
        }
        report(new GDPRUserConsent(acceptAll));
    }

    private void report(GDPRUserConsent consent) {
        Log.i(TAG, "consent: " + (consent.acceptedAll ? "all vendors" : "no vendors"));
        if (onConsentReady != null) {
            onConsentReady.run(consent);
        }
    }

    public static class Builder {
        private final Activity activity;
        private OnConsentUIReadyCallback onConsentUIReady;
        private OnConsentUIFinishedCallback onConsentUIFinished;
        private OnConsentReadyCallback onConsentReady;
        private String authId;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setOnConsentUIReady(OnConsentUIReadyCallback callback) {
            this.onConsentUIReady = callback;
            return this;
        }

        public Builder setOnConsentUIFinished(OnConsentUIFinishedCallback callback) {
            this.onConsentUIFinished = callback;
            return this;
        }

        public Builder setOnConsentReady(OnConsentReadyCallback callback) {
            this.onConsentReady = callback;
            return this;
        }

        /** Nothing can fail here (no consent server), so the callback is never called. */
        public Builder setOnError(OnErrorCallback callback) {
            return this;
        }

        public Builder setAuthId(String authId) {
            this.authId = authId;
            return this;
        }

        public GDPRConsentLib build() {
            return new GDPRConsentLib(this);
        }
    }
}
