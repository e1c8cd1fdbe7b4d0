/*
 * Collects the fields that C1ConnectorHttpHeader joins into the User-Agent header: six standard
 * fields plus optional custom ones. Each standard field starts as the marker string
 * USE_SDK_PROVIDED_VALUE, and setting a field to null leaves it out of the header.
 * getAllActiveFields builds a new map on each call.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.logging.C1Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class C1ConnectorUserAgent {

    /**
     * Default for every standard field; this class stores it as is and never substitutes another
     * value for it.
     */
    public static String USE_SDK_PROVIDED_VALUE = "useSdkProvidedValue";

    private String appName;
    private String appVersion;
    private String appBuild;
    private String platform;
    private String sdkVersion;
    private String locale;

    private Map<String, String> customFields;

    public C1ConnectorUserAgent() {
        appName = USE_SDK_PROVIDED_VALUE;
        appVersion = USE_SDK_PROVIDED_VALUE;
        appBuild = USE_SDK_PROVIDED_VALUE;
        platform = USE_SDK_PROVIDED_VALUE;
        sdkVersion = USE_SDK_PROVIDED_VALUE;
        locale = USE_SDK_PROVIDED_VALUE;
    }

    /**
     * Example: appName "Demo", locale null and the other fields at their defaults give app=Demo
     * plus four entries holding the marker, and no locale entry.
     */
    public Map<String, String> getAllActiveFields() {
        Map<String, String> uaFields = new HashMap<>();

        if (appName != null) {
            uaFields.put("app", appName);
        }

        if (appVersion != null) {
            uaFields.put("version", appVersion);
        }

        if (appBuild != null) {
            uaFields.put("build", appBuild);
        }

        if (platform != null) {
            uaFields.put("platform", platform);
        }

        if (sdkVersion != null) {
            uaFields.put("sdk", sdkVersion);
        }

        if (locale != null) {
            uaFields.put("locale", locale);
        }

        if (customFields != null) {
            for (Map.Entry<String, String> field : customFields.entrySet()) {
                // The reserved check uses the raw custom key. Example: "app" is skipped with a
                // warning, while "channel" is stored as "X-C1-channel".
                if (Arrays.asList("app", "version", "build", "platform", "sdk", "locale").contains(field.getKey())) {
                    C1Logger.warn("Ignoring redundant HTTP header field '" + field.getKey() + "' with value '" + field.getValue() + "'. Reason: reserved header name.");
                    continue;
                }
                // Accepted custom keys always carry the prefix, so they cannot overwrite the six
                // standard keys, which have none.
                uaFields.put(C1ConnectorHttpHeader.ensureHeaderPrefix(field.getKey()), field.getValue());
            }
        }

        return uaFields;
    }

    public String getAppBuild() {
        return appBuild;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public String getLocale() {
        return locale;
    }

    public String getPlatform() {
        return platform;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setAppBuild(String appBuild) {
        this.appBuild = appBuild;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
