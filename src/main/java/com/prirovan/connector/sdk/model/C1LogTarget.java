package com.prirovan.connector.sdk.model;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where log messages go (console or file) from which level on. A target is identified by its
 * level and type.
 */
public class C1LogTarget {

    public enum C1LogLevel {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR);

        private final int priority;

        C1LogLevel(int priority) {
            this.priority = priority;
        }

        /** The android.util.Log priority this level starts at. */
        public int getPriority() {
            return priority;
        }

        public static C1LogLevel fromString(String level) {
            return valueOf(level.trim().toUpperCase(Locale.ROOT));
        }
    }

    public enum C1LogType {
        CONSOLE,
        FILE;

        public static C1LogType fromString(String type) {
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    /** JSON keys of a target in the settings asset. */
    public enum TargetKey {
        LEVEL("level"),
        TYPE("type"),
        ENABLED("enabled");

        private final String key;

        TargetKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private final C1LogLevel level;
    private final C1LogType type;
    private boolean enabled;

    public C1LogTarget(C1LogLevel level, C1LogType type, boolean enabled) {
        this.level = level;
        this.type = type;
        this.enabled = enabled;
    }

    public C1LogLevel getLevel() {
        return level;
    }

    public C1LogType getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Whether a message of the Timber/Log priority goes to this target when logging to the given
     * type.
     */
    public boolean isValidLogCriteria(C1LogType type, int priority) {
        return enabled && this.type == type && priority >= level.getPriority();
    }

    /**
     * The file a file target writes today: one file per level and day, e.g.
     * c1connector_verbose_2024-05-01.json.
     */
    public String getFileName() {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        return "c1connector_" + level.name().toLowerCase(Locale.ROOT) + "_" + day + ".json";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof C1LogTarget)) {
            return false;
        }
        C1LogTarget other = (C1LogTarget) o;
        return level == other.level && type == other.type;
    }

    @Override
    public int hashCode() {
        return 31 * level.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        return type + " " + level;
    }
}
