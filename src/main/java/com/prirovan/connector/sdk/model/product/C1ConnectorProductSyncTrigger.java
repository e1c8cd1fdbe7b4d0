package com.prirovan.connector.sdk.model.product;

import java.util.Locale;

/**
 * When the in-app offers are refreshed: START when the refresh listener is set, MANUAL only on
 * refreshInAppOffers calls.
 */
public enum C1ConnectorProductSyncTrigger {
    START,
    MANUAL;

    /** null for an unknown name. */
    public static C1ConnectorProductSyncTrigger fromString(String trigger) {
        for (C1ConnectorProductSyncTrigger value : values()) {
            if (value.name().equals(trigger.trim().toUpperCase(Locale.ROOT))) {
                return value;
            }
        }
        return null;
    }
}
