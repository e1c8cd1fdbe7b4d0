package com.prirovan.connector.sdk.logging;

import android.content.Context;

import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.util.FileUtil;

import timber.log.Timber;

/**
 * The connector's log. Messages go through Timber to the trees that init plants for the log
 * settings: the console for console targets, FileLoggingTree for file targets.
 */
public final class C1Logger {

    public static final String TAG = "C1Connector";

    private C1Logger() {
    }

    /**
     * Plants the console tree, and the file tree when file logging is on; trees of an earlier
     * init are replaced. Old log files beyond the settings' limits are deleted first.
     */
    public static synchronized void init(Context context, C1LogSettings settings) {
        replace(ConsoleTree.class, new ConsoleTree(settings));
        boolean fileLogging = false;
        if (settings.isEnabled()) {
            for (C1LogTarget target : settings.getTargets()) {
                fileLogging |= target.isEnabled() && target.getType() == C1LogTarget.C1LogType.FILE;
            }
        }
        if (fileLogging) {
            FileUtil.deleteOldLogFiles(context, settings.getMaximumLogFileCount(), settings.getMaximumLogFileAgeDays());
        }
        replace(FileLoggingTree.class, fileLogging ? new FileLoggingTree(context, settings) : null);
    }

    public static void verbose(String message) {
        Timber.tag(TAG).v(message);
    }

    public static void info(String message) {
        Timber.tag(TAG).i(message);
    }

    public static void warn(String message) {
        Timber.tag(TAG).w(message);
    }

    public static void error(String message) {
        Timber.tag(TAG).e(message);
    }

    public static void error(String message, Throwable throwable) {
        Timber.tag(TAG).e(throwable, message);
    }

    /** Uproots the planted trees of the type, then plants tree unless it is null. */
    private static void replace(Class<? extends Timber.Tree> type, Timber.Tree tree) {
        for (Timber.Tree planted : Timber.forest()) {
            if (type.isInstance(planted)) {
                Timber.uproot(planted);
            }
        }
        if (tree != null) {
            Timber.plant(tree);
        }
    }

    /**
     * Writes to the Android log what an enabled console target accepts.
     */
    static class ConsoleTree extends Timber.DebugTree {

        private final C1LogSettings settings;

        ConsoleTree(C1LogSettings settings) {
            this.settings = settings;
        }

        @Override
        protected boolean isLoggable(String tag, int priority) {
            if (!settings.isEnabled()) {
                return false;
            }
            for (C1LogTarget target : settings.getTargets()) {
                if (target.isValidLogCriteria(C1LogTarget.C1LogType.CONSOLE, priority)) {
                    return true;
                }
            }
            return false;
        }
    }
}
