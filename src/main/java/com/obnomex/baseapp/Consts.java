package com.obnomex.baseapp;

import com.obnomex.util.HttpHelper;

/**
 * The flavour's constants (dailynews): app identity, keys, ids and the base URLs of its servers.
 * Keys and ids are placeholders. create() makes the one instance, Consts.get, and maps every base
 * URL through HttpHelper.resolveUrl, so one setting can point them at other servers.
 */
public class Consts {

    public static Consts get;

    public static void create() {
        Consts c = new Consts();
        c.STA_BASE_URL = HttpHelper.resolveUrl(c.STA_BASE_URL);
        c.PROD_BASE_URL = HttpHelper.resolveUrl(c.PROD_BASE_URL);
        c.C1_URL_PROD = HttpHelper.resolveUrl(c.C1_URL_PROD);
        c.C1_URL_CIP_PROD = HttpHelper.resolveUrl(c.C1_URL_CIP_PROD);
        c.P4P_ANALYTICS_CONFIG_URL = HttpHelper.resolveUrl(c.P4P_ANALYTICS_CONFIG_URL);
        get = c;
    }

    // app
    public String BUNDLE_ID = BuildConfig.APPLICATION_ID;
    public String APP_VERSION = BuildConfig.VERSION_NAME;
    public String APP_NAME = "Dailynews";

    // content server (main JSON, PDF places, issues)
    public String STA_BASE_URL = "https://epaper-staging.dailynews.example";
    public String PROD_BASE_URL = "https://epaper.dailynews.example";
    public String MAIN_JSON_PATH = "/p4p/main.json";
    public String HTTP_USERNAME = "epaper-app";
    public String HTTP_PASSWORD = "YOUR_HTTP_PASSWORD";
    public int RE_INIT_INTERVAL_SEC = 15 * 60;
    public String PRIMARY_JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // local storage keys
    public String SETTINGS_SK = "YOUR_SETTINGS_SK";
    public String ABO_STORE_SK = "YOUR_ABO_STORE_SK";
    public String ARCHIVE_STORE_SK = "YOUR_ARCHIVE_STORE_SK";

    // products
    public String COUPON_PRODUCT_PREFFIX = "coupon_";
    public String PRINTABO_PRODUCT_PREFFIX = "printabo_";
    public String RESTORED_ABO_TRANSACTION_PREFFIX = "restored_";

    // services
    public String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    public String BATCH_API_KEY_PROD = "YOUR_BATCH_API_KEY";
    public String GOOGLE_PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";
    public String P4P_ANALYTICS_CONFIG_URL = "https://tracking.dailynews.example/config";

    // C1 (sign-in, entitlements, purchases)
    public String C1_URL_PROD = "https://c1-api.example";
    public String C1_URL_CIP_PROD = "https://c1-cip.example";
    public String C1_CLIENT_KEY_PROD = "YOUR_C1_CLIENT_KEY";
    public String C1_CLIENT_SECRET_PROD = "YOUR_C1_CLIENT_SECRET";
    public String C1_GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    public String C1_SSO_ENTITLEMENT_ACCESS = "YOUR_SSO_ENTITLEMENT_ACCESS";

    // consent vendor ids
    public String CONSENT_C1 = "YOUR_CONSENT_VENDOR_C1";
    public String CONSENT_GOOGLE_FIREBASE = "YOUR_CONSENT_VENDOR_FIREBASE";
    public String CONSENT_GOOGLE_ADS = "YOUR_CONSENT_VENDOR_GOOGLE_ADS";
    public String CONSENT_ADJUST = "YOUR_CONSENT_VENDOR_ADJUST";
    public String CONSENT_BATCH = "YOUR_CONSENT_VENDOR_BATCH";
    public String CONSENT_GOOGLE_CRASHLYTICS = "YOUR_CONSENT_VENDOR_CRASHLYTICS";
    public String CONSENT_P4P_ANALYTICS = "YOUR_CONSENT_VENDOR_P4P";
}
