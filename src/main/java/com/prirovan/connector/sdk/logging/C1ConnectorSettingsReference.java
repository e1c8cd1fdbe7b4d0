/*
 * Gives static access to one process-wide C1ConnectorSettings stored in a ConnectorSettingsHolder.
 * Both accessors delegate to that holder, so the getter returns null until the setter has stored
 * settings.
 */
package com.prirovan.connector.sdk.logging;

import com.prirovan.connector.sdk.model.C1ConnectorSettings;

public final class C1ConnectorSettingsReference {

    /**
     * Created once when the class loads and never replaced, so every call reaches the same holder.
     */
    private static ConnectorSettingsHolder settingsHolder = new ConnectorSettingsHolder();

    private C1ConnectorSettingsReference()  {}

    public static C1ConnectorSettings getC1ConnectorSettings() {
        return settingsHolder.getSettings();
    }

    public static void setC1ConnectorSettings(C1ConnectorSettings c1ConnectorSettings) {
        settingsHolder.setSettings(c1ConnectorSettings);
    }
}
