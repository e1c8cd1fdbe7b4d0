package com.prirovan.connector.sdk.remoting;

/**
 * How the user is identified towards the API: by the session ids of the user model (UNDEFINED),
 * or by the JSON web token the API handed out (JWT). The value is what C1ConnectorSettings
 * persists.
 */
public enum C1ConnectorSessionMode {
    UNDEFINED("undefined"),
    JWT("jwt");

    private final String value;

    C1ConnectorSessionMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The mode whose value is the given one (case-insensitive); this mode when none matches.
     */
    public C1ConnectorSessionMode initValue(String value) {
        for (C1ConnectorSessionMode mode : values()) {
            if (mode.value.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return value;
    }
}
