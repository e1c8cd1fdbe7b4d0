package com.prirovan.connector.sdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The connector's logging: on or off, the targets, and how many log files are kept and for how
 * many days (0: no age limit). The log settings screen edits one instance in place.
 */
public class C1LogSettings {

    /** JSON keys of the logSettings object in the settings asset. */
    public enum LogSettingsKey {
        ENABLED("enabled"),
        MAXIMUM_LOG_FILES("maximumLogFiles"),
        MAXIMUM_LOG_FILES_AGE_DAYS("maximumLogFilesAgeDays"),
        TARGETS("targets");

        private final String key;

        LogSettingsKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private boolean enabled;
    private int maximumLogFileCount;
    private int maximumLogFileAgeDays;
    private final List<C1LogTarget> targets = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMaximumLogFileCount() {
        return maximumLogFileCount;
    }

    public void setMaximumLogFileCount(int maximumLogFileCount) {
        this.maximumLogFileCount = maximumLogFileCount;
    }

    public int getMaximumLogFileAgeDays() {
        return maximumLogFileAgeDays;
    }

    public void setMaximumLogFileAgeDays(int maximumLogFileAgeDays) {
        this.maximumLogFileAgeDays = maximumLogFileAgeDays;
    }

    public void addTarget(C1LogTarget target) {
        targets.add(target);
    }

    /** The live list: changes to it change the settings. */
    public List<C1LogTarget> getTargets() {
        return targets;
    }

    /**
     * Back to the connector's defaults: logging on, 10 files without age limit, verbose console
     * and file targets.
     */
    public void reset() {
        enabled = true;
        maximumLogFileCount = 10;
        maximumLogFileAgeDays = 0;
        targets.clear();
        targets.add(new C1LogTarget(C1LogTarget.C1LogLevel.VERBOSE, C1LogTarget.C1LogType.CONSOLE, true));
        targets.add(new C1LogTarget(C1LogTarget.C1LogLevel.VERBOSE, C1LogTarget.C1LogType.FILE, true));
    }
}
