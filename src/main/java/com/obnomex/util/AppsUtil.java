package com.obnomex.util;

/**
 * Links into the app stores.
 */
public class AppsUtil {

    public static String getStoreLink(boolean amazon, String packageName) {
        if (amazon)
            return "amzn://apps/android?p=" + packageName;
        return "market://details?id=" + packageName;
    }
}
