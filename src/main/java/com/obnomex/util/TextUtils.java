package com.obnomex.util;

import java.util.Locale;

/**
 * Text helpers: sizes for display and plain text from HTML.
 */
public class TextUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** "12,3 MB" */
    public static String formatSizeToMB(long bytes) {
        return String.format(Locale.GERMANY, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** The size in the largest unit that keeps it at least 1: B, KB, MB or GB. */
    public static String formatSizeSmart(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024L * 1024)
            return String.format(Locale.GERMANY, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024)
            return formatSizeToMB(bytes);
        return String.format(Locale.GERMANY, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /** The text without tags, with the common entities decoded. */
    public static String removeHtmlTags(String html) {
        if (html == null)
            return null;
        return html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
    }
}
