/*
 * Builds the HTTP header map for an outgoing request from three sources that can each be switched
 * off: a random request id, a User-Agent line made from C1ConnectorUserAgent fields, and
 * caller-supplied custom fields. getActiveHeaders builds a new map on each call, so each call gets
 * a new request id. Custom fields are added last and are skipped when their name, raw or prefixed,
 * is already present, so they never replace the request id or the User-Agent.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.logging.C1Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class C1ConnectorHttpHeader {

    public static final String C1_HEADER_PREFIX = "X-C1-";

    /**
     * Adds the prefix only when missing and is case-sensitive. Example: "Store" becomes
     * "X-C1-Store", while "X-C1-Store" is kept as is.
     */
    static String ensureHeaderPrefix(final String str) {
        return (str.startsWith(C1_HEADER_PREFIX)) ? str : C1_HEADER_PREFIX + str;
    }

    private C1ConnectorUserAgent userAgent;
    private boolean userAgentEnabled;

    /**
     * Null until setCustomFields is called; while null, no custom headers are added.
     */
    private Map<String, String> customFields;
    private boolean customFieldsEnabled;

    private boolean requestIdEnabled;

    public C1ConnectorHttpHeader() {
        userAgent = new C1ConnectorUserAgent();
        userAgentEnabled = true;

        customFieldsEnabled = true;
        requestIdEnabled = true;
    }

    public Map<String, String> getActiveHeaders() {

        Map<String, String> fields = new HashMap<>();

        if (requestIdEnabled) {
            // A fresh UUID on every call, so two calls never share a request id.
            fields.put(C1_HEADER_PREFIX + "Request-Id", UUID.randomUUID().toString());
        }

        if (userAgentEnabled && userAgent != null) {

            Map<String, String> uaFields = userAgent.getAllActiveFields();

            if (!uaFields.isEmpty()) {

                // Each active field becomes "key:value" and the values are joined with ", ".
                // Example: app=Demo and sdk=2 give "app:Demo, sdk:2", in the iteration order of
                // the map that getAllActiveFields returns.
                List<String> fieldValues = new ArrayList<>();

                for (Map.Entry<String, String> uaField : uaFields.entrySet()) {
                    fieldValues.add(uaField.getKey() + ":" + uaField.getValue());
                }

                StringBuilder uaBuilder = new StringBuilder();
                String separator = "";

                for (String value : fieldValues) {
                    uaBuilder.append(separator);
                    uaBuilder.append(value);
                    separator = ", ";
                }

                // Added only when the user agent supplies at least one field; an empty field map
                // produces no User-Agent header.
                fields.put("User-Agent", uaBuilder.toString());
            }
        }

        if (customFieldsEnabled && customFields != null) {
            for (Map.Entry<String, String> field : customFields.entrySet()) {
                // Checks both the raw and the prefixed name. Example: custom "Request-Id" maps to
                // "X-C1-Request-Id", which already exists while request ids are enabled, so it is
                // skipped with a warning.
                if (fields.containsKey(field.getKey()) || fields.containsKey(ensureHeaderPrefix(field.getKey()))) {
                    C1Logger.warn("Ignoring redundant HTTP header field '" + field.getKey() + "' with value '" + field.getValue() + "'. Reason: reserved header name.");
                    continue;
                }
                fields.put(ensureHeaderPrefix(field.getKey()), field.getValue());
            }
        }

        return fields;
    }

    /**
     * Returns the stored map itself, so changes made through it show up in later getActiveHeaders
     * calls.
     */
    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public C1ConnectorUserAgent getUserAgent() {
        return userAgent;
    }

    public boolean isAreCustomFieldsEnabled() {
        return customFieldsEnabled;
    }

    public boolean isRequestIdEnable() {
        return requestIdEnabled;
    }

    public boolean isUserAgentEnabled() {
        return userAgentEnabled;
    }

    public void setAreCustomFieldsEnabled(boolean areCustomFieldsEnabled) {
        this.customFieldsEnabled = areCustomFieldsEnabled;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }

    public void setRequestIdEnable(boolean requestIdEnable) {
        this.requestIdEnabled = requestIdEnable;
    }

    public void setUserAgent(C1ConnectorUserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public void setUserAgentEnabled(boolean userAgentEnabled) {
        this.userAgentEnabled = userAgentEnabled;
    }
}
