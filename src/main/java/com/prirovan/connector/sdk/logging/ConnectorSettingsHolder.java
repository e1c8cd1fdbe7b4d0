/*
 * Package-private box around one C1ConnectorSettings reference that starts as null and keeps
 * whatever the last setSettings call stored.
 */
package com.prirovan.connector.sdk.logging;

import com.prirovan.connector.sdk.model.C1ConnectorSettings;

final class ConnectorSettingsHolder {

    private C1ConnectorSettings settings;

    C1ConnectorSettings getSettings() {
        return settings;
    }

    void setSettings(C1ConnectorSettings settings) {
        this.settings = settings;
    }

}
