/*
 * Holds the SDK configuration: identifiers, credentials, base URLs, feature flags, HTTP header
 * options and log settings. The constructor sets defaults, initFromJsonAsset overlays the keys
 * present in a JSON asset, and the setters change single values. Session mode is the one value
 * persisted in SharedPreferences: setContext loads it and setSessionMode writes it back. Both do
 * so only once a non-null context is set, so setContext must come before setSessionMode for the
 * change to survive a restart.
 */
package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;
import com.prirovan.connector.sdk.remoting.C1ConnectorSessionMode;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class C1ConnectorSettings {

    /**
     * JSON key names that initFromJsonAsset looks for. NTP time sync and session mode have no key
     * here, so only the setters and SharedPreferences can change them.
     */
    private enum SettingKey {
        APP_ID("appId"),
        API_BASE_URL("apiBaseUrl"),
        CIP_BASE_URL("cipBaseUrl"),
        CLIENT_KEY("clientKey"),
        CLIENT_SECRET("clientSecret"),
        STORE_ID("storeId"),
        TRACKING_FLUSH_LIMIT("trackingFlushLimit"),
        ENABLE_NETWORK_SECURITY_HEADER("enableNetworkSecurityHeader"),
        ENABLE_API_OUTPUT("enableApiOutput"),
        RANDOMIZE_DEVICE_ID_ON_FIRST_LAUNCH("randomizeDeviceIdOnFirstLaunch"),
        ORIGIN("origin"),
        IP("ip"),
        IN_APP_OFFER_SYNC_TRIGGER("inAppOfferSyncTrigger"),
        LOG_SETTINGS("logSettings"),
        DISABLE_BILLING_CLIENT_FEATURES("disableBillingClientFeatures");

        private String key;


        SettingKey(String s) {
            key = s;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * SharedPreferences file name; SETTING_SESSION_MODE is the key inside it that holds the
     * session mode value.
     */
    public static final String C1_CONNECTOR_SETTINGS = "C1ConnectorSettings";
    public static final String SETTING_SESSION_MODE = "sessionMode";

    /**
     * Null until setContext is called, and while it is null setSessionMode keeps the mode only in
     * memory.
     */
    private Context context;

    private String appId;
    private String clientKey;
    private String clientSecret;
    private String apiBaseUrl;
    private String cipBaseUrl;
    private int trackingFlushLimit;
    private boolean networkSecurityHeaderEnabled;
    private boolean apiOutputEnabled;
    private String storeId;
    private String origin;
    private String ip;
    private boolean randomizeDeviceIdOnFirstLaunch;
    private boolean disableBillingClientFeatures;
    private boolean ntpTimeSyncEnabled;

    private C1ConnectorSessionMode sessionMode;

    private C1ConnectorHttpHeader httpHeader;

    private C1ConnectorProductSyncTrigger inAppOfferSyncTrigger;
    private C1LogSettings c1LogSettings;

    /**
     * All flags default to false except NTP sync. Logging starts enabled, with a maximum of 10 log
     * files and two enabled VERBOSE targets, one for the console and one for files. All string
     * fields stay null.
     */
    public C1ConnectorSettings() {
        trackingFlushLimit = 0;
        networkSecurityHeaderEnabled = false;
        apiOutputEnabled = false;
        randomizeDeviceIdOnFirstLaunch = false;
        disableBillingClientFeatures = false;

        ntpTimeSyncEnabled = true;

        httpHeader = new C1ConnectorHttpHeader();
        C1LogSettings logSettings = new C1LogSettings();
        logSettings.setEnabled(true);
        logSettings.setMaximumLogFileCount(10);
        logSettings.addTarget(new C1LogTarget(C1LogTarget.C1LogLevel.VERBOSE, C1LogTarget.C1LogType.CONSOLE, true));
        logSettings.addTarget(new C1LogTarget(C1LogTarget.C1LogLevel.VERBOSE, C1LogTarget.C1LogType.FILE, true));
        this.c1LogSettings = logSettings;
    }

    /**
     * apiBaseUrl must be set first, because endsWith is called on it. Example: "api/v1" returns
     * "api/v1/", while "api/v1/" is returned unchanged.
     */
    public String getApiBaseUrl() {
        return apiBaseUrl.endsWith("/")
                ? apiBaseUrl
                : new StringBuilder().append(apiBaseUrl).append("/").toString();
    }

    public String getAppId() {
        return appId;
    }

    public C1LogSettings getC1LogSettings() {
        return c1LogSettings;
    }

    /**
     * Same rule as getApiBaseUrl: cipBaseUrl must be set, and exactly one trailing slash is
     * ensured.
     */
    public String getCipBaseUrl() {
        return cipBaseUrl.endsWith("/")
                ? cipBaseUrl
                : new StringBuilder().append(cipBaseUrl).append("/").toString();
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public C1ConnectorHttpHeader getHttpHeader() {
        return httpHeader;
    }

    public C1ConnectorProductSyncTrigger getInAppOfferSyncTrigger() { return inAppOfferSyncTrigger; }

    public String getIp() {
        return ip;
    }

    public String getOrigin() {
        return origin;
    }

    public C1ConnectorSessionMode getSessionMode() {
        // The field stays null until setContext or setSessionMode assigns it; callers then see
        // UNDEFINED instead of null.
        return sessionMode == null ? C1ConnectorSessionMode.UNDEFINED : sessionMode;
    }

    public String getStoreId() {
        return storeId;
    }

    public int getTrackingFlushLimit() {
        return trackingFlushLimit;
    }

    /**
     * Only keys present in the asset replace current values, and absent keys keep their defaults
     * or earlier settings. Values are applied in the order below, so a wrongly typed value throws
     * part way through and leaves the earlier keys already applied.
     */
    public void initFromJsonAsset(final Context context, final String settingsPath) throws JSONException {

        String json = null;

        try {
            InputStream stream = context.getAssets().open(settingsPath);

            int size = stream.available();

            byte[] buffer = new byte[size];

            stream.read(buffer);
            stream.close();
            // The bytes are decoded as UTF-8 whatever the platform charset.
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            // Read failures are rethrown as JSONException with the IOException as cause, so
            // callers catch a single exception type.
            JSONException error = new JSONException("Cannot read settings asset " + settingsPath + ": " + ex.getMessage());
            error.initCause(ex);
            throw error;
        }

        // Text that is not a JSON object throws JSONException before any setting changes.
        JSONObject settingsJson = new JSONObject(json);

        if (settingsJson.has(SettingKey.APP_ID.getKey())) {
            setAppId(settingsJson.getString(SettingKey.APP_ID.getKey()));
        }

        if (settingsJson.has(SettingKey.API_BASE_URL.getKey())) {
            setApiBaseUrl(settingsJson.getString(SettingKey.API_BASE_URL.getKey()));
        }

        if (settingsJson.has(SettingKey.CIP_BASE_URL.getKey())) {
            setCipBaseUrl(settingsJson.getString(SettingKey.CIP_BASE_URL.getKey()));
        }

        if (settingsJson.has(SettingKey.CLIENT_KEY.getKey())) {
            setClientKey(settingsJson.getString(SettingKey.CLIENT_KEY.getKey()));
        }

        if (settingsJson.has(SettingKey.CLIENT_SECRET.getKey())) {
            setClientSecret(settingsJson.getString(SettingKey.CLIENT_SECRET.getKey()));
        }

        if (settingsJson.has(SettingKey.STORE_ID.getKey())) {
            setStoreId(settingsJson.getString(SettingKey.STORE_ID.getKey()));
        }

        if (settingsJson.has(SettingKey.TRACKING_FLUSH_LIMIT.getKey())) {
            setTrackingFlushLimit(settingsJson.getInt(SettingKey.TRACKING_FLUSH_LIMIT.getKey()));
        }

        if (settingsJson.has(SettingKey.ENABLE_NETWORK_SECURITY_HEADER.getKey())) {
            setEnableNetworkSecurityHeader(settingsJson.getBoolean(SettingKey.ENABLE_NETWORK_SECURITY_HEADER.getKey()));
        }

        if (settingsJson.has(SettingKey.ENABLE_API_OUTPUT.getKey())) {
            setEnableApiOutput(settingsJson.getBoolean(SettingKey.ENABLE_API_OUTPUT.getKey()));
        }

        if (settingsJson.has(SettingKey.RANDOMIZE_DEVICE_ID_ON_FIRST_LAUNCH.getKey())) {
            setRandomizeDeviceIdOnFirstLaunch(settingsJson.getBoolean(SettingKey.RANDOMIZE_DEVICE_ID_ON_FIRST_LAUNCH.getKey()));
        }

        if (settingsJson.has(SettingKey.ORIGIN.getKey())) {
            setOrigin(settingsJson.getString(SettingKey.ORIGIN.getKey()));
        }

        if (settingsJson.has(SettingKey.IP.getKey())) {
            setIp(settingsJson.getString(SettingKey.IP.getKey()));
        }

        if (settingsJson.has(SettingKey.IN_APP_OFFER_SYNC_TRIGGER.getKey())) {
            setInAppOfferSyncTrigger(C1ConnectorProductSyncTrigger.fromString(settingsJson.getString(SettingKey.IN_APP_OFFER_SYNC_TRIGGER.getKey())));
        }

        // A present logSettings object replaces the constructor defaults entirely instead of
        // merging with them. Example: {"logSettings":{"enabled":true}} leaves no targets, and the
        // file count falls back to whatever a new C1LogSettings holds rather than 10.
        if (settingsJson.has(SettingKey.LOG_SETTINGS.getKey())) {
            // The cast requires an object value; any other JSON type raises ClassCastException
            // rather than JSONException.
            JSONObject logSettingsJson = (JSONObject) settingsJson.get(SettingKey.LOG_SETTINGS.getKey());
            C1LogSettings logSettings = new C1LogSettings();

            if (logSettingsJson.has(C1LogSettings.LogSettingsKey.ENABLED.getKey())) {
                logSettings.setEnabled(logSettingsJson.getBoolean(C1LogSettings.LogSettingsKey.ENABLED.getKey()));
            }
            if (logSettingsJson.has(C1LogSettings.LogSettingsKey.MAXIMUM_LOG_FILES.getKey())) {
                logSettings.setMaximumLogFileCount(logSettingsJson.getInt(C1LogSettings.LogSettingsKey.MAXIMUM_LOG_FILES.getKey()));
            }
            if (logSettingsJson.has(C1LogSettings.LogSettingsKey.MAXIMUM_LOG_FILES_AGE_DAYS.getKey())) {
                logSettings.setMaximumLogFileAgeDays(logSettingsJson.getInt(C1LogSettings.LogSettingsKey.MAXIMUM_LOG_FILES_AGE_DAYS.getKey()));
            }
            if (logSettingsJson.has(C1LogSettings.LogSettingsKey.TARGETS.getKey())) {
                JSONArray targets = logSettingsJson.getJSONArray(C1LogSettings.LogSettingsKey.TARGETS.getKey());
                for (int j = 0; j < targets.length(); j++) {

                    JSONObject target = (JSONObject) targets.get(j);
                    // Every target must have level, type and enabled; org.json getters throw
                    // JSONException when a key is missing, which abandons the rest of the asset.
                    C1LogTarget.C1LogLevel level = C1LogTarget.C1LogLevel.fromString(target.getString(C1LogTarget.TargetKey.LEVEL.getKey()));
                    C1LogTarget.C1LogType type = C1LogTarget.C1LogType.fromString(target.getString(C1LogTarget.TargetKey.TYPE.getKey()));
                    boolean enabled = target.getBoolean(C1LogTarget.TargetKey.ENABLED.getKey());
                    C1LogTarget configuredTarget = new C1LogTarget(level, type, enabled);
                    logSettings.addTarget(configuredTarget);
                }
            }

            setC1LogSettings(logSettings);
        }

        // Read last, so any failure in the log settings above leaves this flag unapplied.
        if (settingsJson.has(SettingKey.DISABLE_BILLING_CLIENT_FEATURES.getKey())) {
            setDisableBillingClientFeatures(settingsJson.getBoolean(SettingKey.DISABLE_BILLING_CLIENT_FEATURES.getKey()));
        }
    }


    public boolean isApiOutputEnabled() {
        return apiOutputEnabled;
    }

    public boolean isDisableBillingClientFeatures() {
        return disableBillingClientFeatures;
    }

    public boolean isNetworkSecurityHeaderEnabled() {
        return networkSecurityHeaderEnabled;
    }

    public boolean isNtpTimeSyncEnabled() {
        return ntpTimeSyncEnabled;
    }

    public boolean isRandomizeDeviceIdOnFirstLaunch() {
        return randomizeDeviceIdOnFirstLaunch;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setC1LogSettings(C1LogSettings c1LogSettings) {
        this.c1LogSettings = c1LogSettings;
    }

    public void setCipBaseUrl(String cipBaseUrl) {
        this.cipBaseUrl = cipBaseUrl;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     * Replaces the context, including with null, which turns persistence off. With a non-null
     * context it reloads the session mode from preferences, reading "undefined" when nothing was
     * stored. Each call logs the resulting mode at error level.
     */
    public void setContext(Context context) {
        this.context = context;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(C1_CONNECTOR_SETTINGS, Context.MODE_PRIVATE);
            sessionMode = C1ConnectorSessionMode.UNDEFINED;
            sessionMode = sessionMode.initValue(prefs.getString(SETTING_SESSION_MODE, "undefined"));
        }

        Timber.e("session: %s", getSessionMode().getValue());
    }

    public void setDisableBillingClientFeatures(boolean disableBillingClientFeatures) {
        this.disableBillingClientFeatures = disableBillingClientFeatures;
    }

    public void setEnableApiOutput(boolean enableApiOutput) {
        this.apiOutputEnabled = enableApiOutput;
    }

    public void setEnableNetworkSecurityHeader(boolean enableNetworkSecurityHeader) {
        this.networkSecurityHeaderEnabled = enableNetworkSecurityHeader;
    }

    public void setHttpHeader(C1ConnectorHttpHeader header) {
        this.httpHeader = header;
    }

    public void setInAppOfferSyncTrigger(C1ConnectorProductSyncTrigger trigger) {
        this.inAppOfferSyncTrigger = trigger;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setNtpTimeSync(boolean ntpTimeSync) {
        this.ntpTimeSyncEnabled = ntpTimeSync;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setRandomizeDeviceIdOnFirstLaunch(boolean randomizeDeviceIdOnFirstLaunch) {
        this.randomizeDeviceIdOnFirstLaunch = randomizeDeviceIdOnFirstLaunch;
    }

    public void setSessionMode(C1ConnectorSessionMode sessionMode) {
        // Logs the old and new mode before the field changes, so both values appear in the
        // message.
        C1Logger.verbose("Session mode changes from " + this.sessionMode + " to " + sessionMode);
        this.sessionMode = sessionMode;

        // Persists only when a context exists. apply() updates the in-memory preferences at once
        // and writes to disk in the background. With a context set, a null mode fails at getValue.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(C1_CONNECTOR_SETTINGS, Context.MODE_PRIVATE);
            prefs.edit().putString(SETTING_SESSION_MODE, this.sessionMode.getValue()).apply();
        }
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setTrackingFlushLimit(int trackingFlushLimit) {
        this.trackingFlushLimit = trackingFlushLimit;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
