package com.prirovan.connector.sdk.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The connector's log files: one directory in the app's files, newest file first.
 */
public final class FileUtil {

    private static final String LOG_DIRECTORY = "c1connector_logs";

    private FileUtil() {
    }

    public static File createLogDirectory(Context context) {
        File directory = new File(context.getFilesDir(), LOG_DIRECTORY);
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        return directory;
    }

    /** Newest first; empty when there are none. */
    public static File[] getLogFiles(Context context) {
        File[] files = createLogDirectory(context).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName, Comparator.reverseOrder()));
        return files;
    }

    /** The file's text; "" when it cannot be read. */
    public static String getStringFromFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Deletes the log files past the newest maximumCount (0: no limit) and those not written for
     * more than maximumAgeDays (0: no limit).
     */
    public static void deleteOldLogFiles(Context context, int maximumCount, int maximumAgeDays) {
        File[] files = getLogFiles(context);
        long oldest = System.currentTimeMillis() - maximumAgeDays * 24L * 60 * 60 * 1000;
        for (int i = 0; i < files.length; i++) {
            if ((maximumCount > 0 && i >= maximumCount) || (maximumAgeDays > 0 && files[i].lastModified() < oldest)) {
                files[i].delete();
            }
        }
    }
}
