/*
 * Decides which tracking and analytics integrations may run, based on the user's consent. Each
 * display request builds a GDPR consent library instance. Its UI-ready callback lays the consent
 * view over the activity content, and its finished callback removes it. Its consent-ready callback
 * turns the accepted vendor IDs into one boolean preference per integration. checkTrackersState
 * then reads those preferences through isLibraryActive and switches each integration on or off.
 * The fields consentViewActive and consentLib are shared by these steps so that a second consent
 * view is not added while one is attached.
 */
package com.obnomex.baseapp.cmp;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.c1sdk.C1;
import com.obnomex.baseapp.events.EventCMPLibraryStateChanged;
import com.obnomex.baseapp.events.EventOnlineReloadContent;
import com.obnomex.baseapp.logic.AdjustWrapper;
import com.obnomex.baseapp.logic.SSOManager;
import com.obnomex.baseapp.logic.TrackingWrapper;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PActivity;
import com.sourcepoint.gdpr_cmplibrary.ConsentLibException;
import com.sourcepoint.gdpr_cmplibrary.GDPRConsentLib;
import com.sourcepoint.gdpr_cmplibrary.GDPRUserConsent;

import org.json.JSONObject;

import java.util.List;

/**
 * One shared instance is reached through get(). It handles app events through uiEvent, where the
 * app-init event decides whether the consent flow is enabled at all.
 */
public class ConsentManager implements EvReceiver {
    public static final boolean TEST_MODE = C.IS_LIVE_BUILD ? false : false;
    /**
     * These are public and non-final. createConsentLib reads them each time it builds a library,
     * so values assigned before loadConsentView or showConsentView are the ones passed to the
     * builder.
     */
    public static int CONSENT_ACCOUNT_ID = 0;
    public static int CONSENT_PROPERTY_ID = 0;
    public static String CONSENT_PM_ID = "YOUR_PM_ID";
    public static String CONSENT_PROPERTY_NAME = "YOUR_PROPERTY_NAME";

    /**
     * Preference keys, one per integration. configureTrackers writes them and isLibraryActive
     * reads them. A key that was never written reads as false.
     */
    public static final String FIREBASE_SWITCH = "firebaseSwitchSP";
    public static final String GOOGLE_ADS_SWITCH = "googleAdsSwitchSP";
    public static final String CRASHLYTICS_SWITCH = "crashlyticsSwitchSP";
    public static final String P4P_LIFE_SWITCH = "p4pLifeSwitchSP";
    public static final String C1_SWITCH = "c1SwitchSP";
    public static final String ADJUST_SWITCH = "adjustSwitchSP";
    public static final String BATCH_SWITCH = "batchSwitchSP";


    /**
     * The uptime in milliseconds when the class loads, as a decimal string. It stays fixed for the
     * rest of the process and is returned by getAuthId only when TEST_MODE is set.
     */
    private static final String testAuthId = "" + SystemClock.uptimeMillis();

    private static ConsentManager instance;
    public static final boolean CONSENT_FORCE_ENABLE = true;
    /**
     * True from the moment a consent view is added to the activity content until
     * dismissConsentView removes it. While it is true, load and show build no new library and
     * onBackPressed consumes the back press.
     */
    private boolean consentViewActive = false;
    /**
     * The library built most recently. dismissConsentView clears it, after which onBackPressed no
     * longer consumes back presses.
     */
    private GDPRConsentLib consentLib = null;
    /**
     * Starts true, so consent can load before the app-init event arrives. uiEvent overwrites it
     * once that event is handled.
     */
    private boolean consentEnabledFlag = true;
    public static final String CONSENT_WAS_SHOWN = "spCmpConsentWasShown";
    /**
     * Used both as the key in the main JSON parameters and as the key in the "consentManagerSp"
     * preferences.
     */
    public static final String CONSENT_ENABLED = "ConsentEnabled";
    public static final String CONSENT_TAG = "Consent";
    /**
     * The last consent received from the library. Within this class it is read only by
     * getConsentDebugInfo.
     */
    private GDPRUserConsent userConsent;

    /**
     * PERFORMANCE_MONITOR has no preference key, so isLibraryActive always reports it inactive.
     */
    public enum LIB_TYPE {
        FIREBASE, GOOGLE_ADS, CRASHLYTICS, PERFORMANCE_MONITOR, ADJUST, C1, BATCH, P4P_ANALYTICS
    }

    public ConsentManager(App app) {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ConsentManager get() {
        if (instance == null) {
            instance = new ConsentManager(App.get());
        }
        return instance;
    }

    /**
     * Passes each stored switch straight to its integration, so a key that was never written turns
     * that integration off. Being synchronized, calls on this instance run one after another
     * rather than interleaving their on/off calls.
     */
    public synchronized void checkTrackersState() {
        // Firebase


        if (isLibraryActive(LIB_TYPE.FIREBASE)) {
            TrackingWrapper.INSTANCE.setEnabled(true);
        } else {
            TrackingWrapper.INSTANCE.setEnabled(false);
        }

        // Crashlytics

        if (isLibraryActive(LIB_TYPE.CRASHLYTICS)) {
            TrackingWrapper.INSTANCE.enableCrashlytics(true);
        } else {
            TrackingWrapper.INSTANCE.enableCrashlytics(false);
        }

        // Google Ads

        if (isLibraryActive(LIB_TYPE.GOOGLE_ADS)) {
            TrackingWrapper.INSTANCE.enableAdsPersonalization(true);
        } else {
            TrackingWrapper.INSTANCE.enableAdsPersonalization(false);
        }

        // P4P life analytics

        if (isLibraryActive(LIB_TYPE.P4P_ANALYTICS)) {
            TrackingManager.get().enableTracking();
        } else {
            TrackingManager.get().disableTracking();
        }

        // Adjust

        if (isLibraryActive(LIB_TYPE.ADJUST)) {
            AdjustWrapper.enableTracking(true);
        } else {
            AdjustWrapper.enableTracking(false);
        }

        // Batch

        boolean enabled = isLibraryActive(LIB_TYPE.BATCH);
        // BATCH is not toggled here directly. Its state is announced through an event for
        // listeners elsewhere, and the event is posted on every call, even when the state has not
        // changed.
        EV.post(EventCMPLibraryStateChanged.EV_NAME, new EventCMPLibraryStateChanged(LIB_TYPE.BATCH, enabled));
    }

    /**
     * Each integration is switched on only if its vendor ID from BaseApp is in the list. For
     * example, a list holding only the Firebase vendor ID stores true under FIREBASE_SWITCH and
     * false under the other six keys. A null list changes nothing, and an empty list turns all
     * seven off.
     */
    public void configureTrackers(List<String> acceptedVendors) {

        if (acceptedVendors == null) {
            return;
        }


        boolean enableFirebase = (acceptedVendors.contains(BaseApp.get().getConsentVendorIDFirebase()));
        App.editPreferences().putBoolean(FIREBASE_SWITCH, enableFirebase).apply();

        boolean enableP4PLife = (acceptedVendors.contains(BaseApp.get().getConsentVendorIDP4P()));
        App.editPreferences().putBoolean(P4P_LIFE_SWITCH, enableP4PLife).apply();

        boolean enableGoogleAds = (acceptedVendors.contains(BaseApp.get().getConsentVendorIDGoogleAds()));
        App.editPreferences().putBoolean(GOOGLE_ADS_SWITCH, enableGoogleAds).apply();

        boolean enableCrashlytics = (acceptedVendors.contains(BaseApp.get().getConsentVendorIDCrashlytics()));
        App.editPreferences().putBoolean(CRASHLYTICS_SWITCH, enableCrashlytics).apply();

        boolean enableC1 = (acceptedVendors.contains(BaseApp.get().getConsentVendorIDC1()));
        App.editPreferences().putBoolean(C1_SWITCH, enableC1).apply();

        boolean enableAdjust = (acceptedVendors.contains(BaseApp.get().getConsentVendorIDAdjust()));
        App.editPreferences().putBoolean(ADJUST_SWITCH, enableAdjust).apply();

        boolean enableBatch = (acceptedVendors.contains(BaseApp.get().getConsentVendorIDBatch()));
        App.editPreferences().putBoolean(BATCH_SWITCH, enableBatch).apply();

        // Runs after all seven keys are written, so the integrations reflect the new consent
        // within this same call.
        checkTrackersState();
    }

    /**
     * Uses this order of precedence: the test ID when TEST_MODE is set, then the SSO user ID when
     * a user is logged in, otherwise the C1 tracking ID. createConsentLib hands this value to the
     * library as its auth ID.
     */
    public String getAuthId() {
        if (TEST_MODE) {
            return testAuthId;
        }

        boolean isUserLogged = SSOManager.INSTANCE.isUserLogged();
        if (isUserLogged) {
            return SSOManager.INSTANCE.getUserId();
        }

        return C1.get().getTrackingId();
    }


    /**
     * Returns the last consent as a JSON string. It returns null if no consent has arrived yet or
     * if the conversion throws.
     */
    public String getConsentDebugInfo() {
        try {
            if (userConsent != null) {
                JSONObject jsonObject = userConsent.toJsonObject();
                return jsonObject.toString();
            }
        } catch (Throwable ignore) {
        }

        return null;
    }


    /**
     * Holds only the in-memory flag: the result of the last evAppInitDone, or true before that
     * event.
     */
    public boolean isConsentEnabled() {
        return consentEnabledFlag;
    }

    /**
     * Becomes true once any consent-ready callback has run; until then it defaults to false.
     */
    public boolean isConsentWasShown() {
        return App.getPreferences().getBoolean(CONSENT_WAS_SHOWN, false);
    }


    /**
     * Maps the type to its preference key and returns false for a missing key. PERFORMANCE_MONITOR
     * skips the lookup and stays false.
     */
    public boolean isLibraryActive(LIB_TYPE libtype) {
        boolean result = false;
        switch (libtype) {
            case FIREBASE:
                result = App.getPreferences().getBoolean(FIREBASE_SWITCH, false);
                break;
            case C1:
                result = App.getPreferences().getBoolean(C1_SWITCH, false);
                break;
            case BATCH:
                result = App.getPreferences().getBoolean(BATCH_SWITCH, false);
                break;
            case ADJUST:
                result = App.getPreferences().getBoolean(ADJUST_SWITCH, false);
                break;
            case CRASHLYTICS:
                result = App.getPreferences().getBoolean(CRASHLYTICS_SWITCH, false);
                break;
            case PERFORMANCE_MONITOR:
                break;
            case GOOGLE_ADS:
                result = App.getPreferences().getBoolean(GOOGLE_ADS_SWITCH, false);
                break;
            case P4P_ANALYTICS:
                result = App.getPreferences().getBoolean(P4P_LIFE_SWITCH, false);
                break;
        }

        return result;
    }


    /**
     * A lookup by raw key for callers that hold one of the switch constants. A null key gives
     * false.
     */
    public boolean isTrackerEnabled(String prefName) {
        if (prefName == null) return false;
        return App.getPreferences().getBoolean(prefName, false);
    }

    /**
     * Builds a fresh library and calls run, whereas showConsentView calls showPm on its new
     * library. Both do nothing while consent is disabled or a consent view is attached.
     */
    public void loadConsentView(@NonNull final Activity activity) {
        if (get().isConsentEnabled()) {
            if (!consentViewActive) {
                consentLib = createConsentLib(activity);
                consentLib.run();
            }
        }
    }

    /**
     * Returns true when it consumed the back press by closing the consent views, so the caller
     * should skip its own back handling. Otherwise it returns false.
     */
    public boolean onBackPressed() {
        if (consentViewActive && consentLib != null) {
            consentLib.closeAllViews(false);
            return true;
        }
        return false;
    }

    public void showConsentView(@NonNull final Activity activity) {
        if (get().isConsentEnabled()) {
            if (!consentViewActive) {
                consentLib = createConsentLib(activity);
                consentLib.showPm();
            }

        }
    }

    @Override
    public boolean uiEvent(String eventName, Object data) {
        if (eventName.equals("evAppInitDone")) {
            boolean consentEnabledFlag;
            if (App.get().getState() != null && App.get().getState().getMainJSON() != null
                    && App.get().getState().getMainJSON().getParameters() != null) {
                try {
                    String consentEnabled = App.get().getState().getMainJSON().getParameters().get(CONSENT_ENABLED);
                    // A null or empty value becomes "0", so only a value that is present can
                    // enable consent.
                    consentEnabled = consentEnabled != null && !consentEnabled.isEmpty() ? consentEnabled : "0";
                    consentEnabledFlag = Integer.parseInt(consentEnabled) > 0;

                    // This is written only after a successful parse. When parsing fails, the
                    // previously stored value stays.
                    App.get().getSharedPreferences("consentManagerSp", Context.MODE_MULTI_PROCESS).edit().putBoolean(CONSENT_ENABLED, consentEnabledFlag).apply();
                } catch (Throwable ignore) {
                    consentEnabledFlag = false;
                }
            } else {
                consentEnabledFlag = false;
            }

            // The field starts true, so an enabled result on the first init is not a change and
            // loads nothing. A switch from false to true loads the view on the current activity. A
            // switch to false only updates the field, because loadConsentView then returns early.
            if (consentEnabledFlag != this.consentEnabledFlag) {
                this.consentEnabledFlag = consentEnabledFlag;
                P4PActivity activity = App.get().getCurrActivity();
                if (activity != null) {
                    loadConsentView(activity);
                }
            }
        }
        return true;
    }

    /**
     * Binds the library to the given activity and wires up four callbacks. The auth ID is taken at
     * build time, so a login after the build does not change the ID this instance uses.
     */
    private GDPRConsentLib createConsentLib(@NonNull final Activity activity) {
        return GDPRConsentLib.newBuilder(CONSENT_ACCOUNT_ID, CONSENT_PROPERTY_NAME, CONSENT_PROPERTY_ID, CONSENT_PM_ID, activity)
                .setOnConsentUIReady(new GDPRConsentLib.OnConsentUIReadyCallback() {
                    @Override
                    public void run(View consentView) {
                        // Skips the view when one is already active or when this view already has
                        // a parent. ViewGroup.addView throws if the child already has a parent.
                        if (!consentViewActive && consentView.getParent() == null) {
                            consentViewActive = true;
                            // New params are set first because the view may have none. Both
                            // dimensions are then set to MATCH_PARENT so the view covers the whole
                            // content area.
                            consentView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                            consentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                            consentView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            consentView.bringToFront();
                            consentView.requestLayout();

                            ViewGroup contentView = activity.findViewById(android.R.id.content);
                            // The LayoutTransition animates adding this view and, later, removing
                            // it in dismissConsentView.
                            contentView.setLayoutTransition(new LayoutTransition());
                            contentView.addView(consentView);
                        }
                    }
                })
                .setOnConsentUIFinished(new GDPRConsentLib.OnConsentUIFinishedCallback() {
                    @Override
                    public void run(View consentView) {
                        dismissConsentView(activity, consentView);
                    }
                })
                .setOnConsentReady(new GDPRConsentLib.OnConsentReadyCallback() {
                    @Override
                    public void run(GDPRUserConsent consent) {
                        // The order of steps matters here. The consent is stored, then the
                        // switches and integrations are updated, then the view is marked as shown.
                        // The content reload is posted last, so it runs with the integrations
                        // already in their new state.
                        userConsent = consent;
                        configureTrackers(consent.acceptedVendors);
                        App.editPreferences().putBoolean(CONSENT_WAS_SHOWN, true).apply();
                        EV.post(EventOnlineReloadContent.EV_NAME, new EventOnlineReloadContent());
                    }
                })
                .setOnError(new GDPRConsentLib.OnErrorCallback() {
                    @Override
                    public void run(ConsentLibException e) {
                    }
                })
                .setAuthId(getAuthId())
                .build();
    }

    /**
     * Clears consentViewActive only when the view was still attached. It always drops consentLib,
     * so after any finish onBackPressed returns false.
     */
    private void dismissConsentView(@NonNull Activity activity, View consentView) {
        if (consentView.getParent() != null) {
            ViewGroup contentView = activity.findViewById(android.R.id.content);
            contentView.removeView(consentView);
            consentViewActive = false;
        }
        consentLib = null;
    }


}
