package com.obnomex.baseapp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static settings of the app's online section, ads and purchases. CloneApp.setupConfig() fills the
 * URLs; the advertising id is set once MainActivity has read it; the product mapping comes from the
 * main JSON ("productMapping").
 */
public class Config {

    public static String ONLINE_MENU_ITEMS_URL;
    /** Ends in "cxpid="; the comma-joined bookmark ids are appended directly. */
    public static String ONLINE_BOOKMARKS_URL;
    public static String ONLINE_DEEP_LINK_TEMPLATE;
    public static String ONLINE_DEEP_LINK_TEMPLATE_2;
    public static String ONLINE_URL_HOME;
    /** Ends in "?sw="; the encoded search word is appended directly. */
    public static String ONLINE_MENU_SEARCH_URL;
    public static String EPAPER_DEEP_LINK_TEMPLATE;
    public static String EPAPER_DEEP_LINK_TEMPLATE_2;
    public static String ONLINE_ONBOARD_URL;

    /**
     * A link inside an in-app online page whose URL contains this part starts the Google sign-in
     * (InAppOnlineFragment). Nothing in the flavour sets it, so it has a default; it must never be
     * null, since the page's every link is tested against it.
     */
    public static String ONLINE_GOOGLE_SIGN_IN_URL = "/app/google-signin";

    public static String AD_SPLASH_ID;
    public static String AD_CUSTOM_TARGETING_KEY;

    /** Empty until the advertising id has been read. */
    public static final AtomicReference<String> GOOGLE_ADVERTASING_ID = new AtomicReference<>("");

    private static Map<String, String> sProductMapping = new HashMap<>();

    /**
     * The store product id for an in-app product id; the id itself when the mapping has none.
     */
    public static String getMappingForProduct(String productId) {
        String mapped = sProductMapping.get(productId);
        return mapped != null ? mapped : productId;
    }

    /** Replaces the whole mapping. */
    public static void setProductMapping(HashMap<String, String> productMapping) {
        sProductMapping = new HashMap<>(productMapping);
    }
}
