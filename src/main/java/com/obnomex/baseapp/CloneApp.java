package com.obnomex.baseapp;

import com.obnomex.baseapp.ads.AdConfig;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.c1sdk.C1;
import com.obnomex.baseapp.cmp.ConsentManager;
import com.obnomex.baseapp.logic.AdjustWrapper;
import com.obnomex.p4p.C;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;

/**
 * Application subclass for this app flavor. onCreate stores the instance for the static get.
 * setupConfig first fills Consts and builds the C configuration from its values. It then sets
 * static flags and settings on the PDF, thumbnail, bookmark, cloud, ad, event-token, C1 and
 * consent classes and registers the start activity. The getters return values from Consts.get or
 * fixed literals, so Consts.create must have run before any of them is called.
 */
public class CloneApp extends BaseApp {
    public static final String TAG = CloneApp.class.getSimpleName();

    /**
     * Assigned only in onCreate; there is no other setter.
     */
    private static CloneApp instance = null;

    /**
     * get a reference to the Application instance
     *
     * @return the Application instance
     */
    public static CloneApp get() {
        // Returns null until onCreate has run past super.onCreate().
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate(), so code that runs inside the superclass's onCreate sees
        // get() still returning null.
        instance = this;
    }

    @Override
    public String getAdjustAppToken() {
        return Consts.get.ADJUST_APP_TOKEN;
    }

    @Override
    public String getBatchAPIKey() {
        return Consts.get.BATCH_API_KEY_PROD;
    }

    @Override
    public boolean hasXmlFeatures() {
        return true;
    }

    @Override
    public String getGoogleClientId() {
        return Consts.get.C1_GOOGLE_CLIENT_ID;
    }


    @Override
    protected C setupConfig() {
        // Fills Consts.get, which every Consts read below and every getter in this class depends
        // on.
        Consts.create();

        // Arguments are positional and must follow the constructor's parameter order; swapping two
        // String values compiles without error.
        C config = new C(
                Consts.get.BUNDLE_ID,
                Consts.get.APP_VERSION,
                Consts.get.APP_NAME,
                Consts.get.SETTINGS_SK,
                Consts.get.HTTP_USERNAME,
                Consts.get.HTTP_PASSWORD,
                Consts.get.STA_BASE_URL,
                Consts.get.PROD_BASE_URL,
                Consts.get.RE_INIT_INTERVAL_SEC,
                "",
                "",
                Consts.get.ABO_STORE_SK,
                Consts.get.ARCHIVE_STORE_SK,
                Consts.get.PRIMARY_JSON_DATE_FORMAT,
                Consts.get.COUPON_PRODUCT_PREFFIX,
                Consts.get.PRINTABO_PRODUCT_PREFFIX,
                Consts.get.RESTORED_ABO_TRANSACTION_PREFFIX,
                Consts.get.MAIN_JSON_PATH
        );
        // USE_APPID is static and applies to every C, while PUSH_SENDER_ID is set on this instance
        // only.
        C.USE_APPID = true;
        config.PUSH_SENDER_ID = Consts.get.GOOGLE_PUSH_SENDER_ID;


        // MainActivity is registered as the class to start the app with.
        setStartActivityClass(MainActivity.class);
        // Static per-process limits for the thumbnail cache, set before any thumbnails are loaded
        // through this setup.
        ThumbsManager.DEFAULT_MAX_RAM_PER_BITMAP_KB = 2048;
        ThumbsManager.DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 32768;

        // The Initializer collects the activity classes for PDF, article, index and HTML5 views;
        // nothing is applied until init is called.
        PdfReader.Initializer initializer = new PdfReader.Initializer(this, PdfActivity.class);
        initializer.setPdfArticleViewActivityClass(PdfArticleActivity.class);
        initializer.setPdfIndexActivityClass(PdfIndexActivity.class);
        initializer.setHtml5ActivityClass(PdfHTML5Activity.class);
        initializer.init();

        // Media zips go into a hidden .zips folder under the app's external files directory, which
        // getExternalFilesDir can return as null when external storage is unavailable.
        PdfMediaManager.init(new File(getExternalFilesDir(null), ".zips"));

        BookmarksManager.init(getApplicationContext());

        // Both cloud flags are set before the factory and the bookmark manager below, so the
        // guarded init always runs in this configuration.
        C.USES_CLOUD = true;
        C.USES_CLOUD_BOOKMARKS = true;

        CloudManager.setFactory(new CloudManagerFactory());
        if (C.USES_CLOUD_BOOKMARKS) CloudBookmarksManager.init(getApplicationContext());


        // The online, deep-link and search endpoints are static fields on Config, so these
        // assignments replace whatever values Config held before.
        Config.ONLINE_MENU_ITEMS_URL = "https://www.dailynews.example/contentexport/feed/app/menu";
        Config.ONLINE_BOOKMARKS_URL = "https://www.dailynews.example/contentexport/feed/app/navigation?cxpid="; //appended with cxpid
        Config.ONLINE_DEEP_LINK_TEMPLATE = "dailynews://online/";
        Config.ONLINE_DEEP_LINK_TEMPLATE_2 = "dailynews://online/";
        Config.ONLINE_URL_HOME = "https://m.dailynews.example";
        Config.ONLINE_MENU_SEARCH_URL = "https://m.dailynews.example/suchergebnis/?sw=";
        Config.EPAPER_DEEP_LINK_TEMPLATE = "dailynews://epaper/";
        Config.EPAPER_DEEP_LINK_TEMPLATE_2 = "dailynews://epaper/";


        // The splash ad unit and the custom-targeting key are stored on Config for later ad
        // requests.
        Config.AD_SPLASH_ID = "/YOUR_AD_NETWORK_CODE/YOUR_SPLASH_AD_UNIT";
        Config.AD_CUSTOM_TARGETING_KEY = "pnnApp_isSubscriber";

        AdConfig.UNIT_ID_SWIPE_1_PHONE = "/YOUR_AD_NETWORK_CODE/YOUR_SWIPE_AD_UNIT_1";
        AdConfig.UNIT_ID_SWIPE_2_PHONE = "/YOUR_AD_NETWORK_CODE/YOUR_SWIPE_AD_UNIT_2";
        AdConfig.UNIT_ID_SWIPE_1_TABLET = "/YOUR_AD_NETWORK_CODE/YOUR_SWIPE_AD_UNIT_1";
        AdConfig.UNIT_ID_SWIPE_2_TABLET = "/YOUR_AD_NETWORK_CODE/YOUR_SWIPE_AD_UNIT_2";

        // Clearing first leaves only the two entries added below in each map, keyed 3 and 9.
        AdConfig.SWIPE_UNIT_ID_MAP_PHONE.clear();
        AdConfig.SWIPE_UNIT_ID_MAP_TABLET.clear();

        AdConfig.SWIPE_UNIT_ID_MAP_PHONE.put(3, AdConfig.UNIT_ID_SWIPE_1_PHONE);
        AdConfig.SWIPE_UNIT_ID_MAP_PHONE.put(9, AdConfig.UNIT_ID_SWIPE_2_PHONE);
        AdConfig.SWIPE_UNIT_ID_MAP_TABLET.put(3, AdConfig.UNIT_ID_SWIPE_1_TABLET);
        AdConfig.SWIPE_UNIT_ID_MAP_TABLET.put(9, AdConfig.UNIT_ID_SWIPE_2_TABLET);

        Config.ONLINE_ONBOARD_URL = "https://abo.citypaper.example/dailynews-app-onboard";


        //Adjust event overwrites
        AdjustWrapper.EVENT_APP_FIRST_OPEN = "YOUR_ADJUST_EVENT_TOKEN_APP_FIRST_OPEN";
        // Replaces the event tokens AdjustWrapper sends with, one per tracked event.
        AdjustWrapper.EVENT_WELCOME_SCREEN_OPEN = "YOUR_ADJUST_EVENT_TOKEN_WELCOME_SCREEN_OPEN";
        AdjustWrapper.EVENT_WELCOME_SCREEN_CLOSE = "YOUR_ADJUST_EVENT_TOKEN_WELCOME_SCREEN_CLOSE";
        AdjustWrapper.EVENT_WELCOME_SCREEN_APP_BG = "YOUR_ADJUST_EVENT_TOKEN_WELCOME_SCREEN_APP_BG";
        AdjustWrapper.EVENT_PAY_WALL_OPEN = "YOUR_ADJUST_EVENT_TOKEN_PAY_WALL_OPEN";
        AdjustWrapper.EVENT_APP_UNINSTALL = "YOUR_ADJUST_EVENT_TOKEN_APP_UNINSTALL";


        //C1Helper
        String key = Consts.get.C1_CLIENT_KEY_PROD;
        // Production C1 credentials and endpoints are read from Consts.get, which Consts.create
        // filled above.
        String secret = Consts.get.C1_CLIENT_SECRET_PROD;
        String url = Consts.get.C1_URL_PROD;
        String cipUrl = Consts.get.C1_URL_CIP_PROD;
        // The tracking channel is assigned before C1.init is called.
        C1.TRACKING_CHANNEL = "epaper-dailynews";
        C1.init(this, url, cipUrl, key, secret);

        // Consent account, property and privacy-manager values are static fields on
        // ConsentManager, set here once per process.
        ConsentManager.CONSENT_ACCOUNT_ID = 0;
        ConsentManager.CONSENT_PROPERTY_ID = 0;
        ConsentManager.CONSENT_PROPERTY_NAME = "YOUR_CONSENT_PROPERTY_NAME";
        ConsentManager.CONSENT_PM_ID = "YOUR_CONSENT_PM_ID";

        // The returned C is the configuration object built above, with PUSH_SENDER_ID already set
        // on it.
        return config;
    }

    @Override
    public String getDefaultFeedbackEmail() {
        return "apps@dailynews.example";
    }

    @Override
    public boolean usesShareTokenArticleGeneration() {
        // Always false for this app.
        return false;
    }

    @Override
    public String getSSOEntitlementAccessKey() {
        return Consts.get.C1_SSO_ENTITLEMENT_ACCESS;
    }
    /**
     * Each consent getter returns the vendor ID that Consts.get holds for one service.
     */
    @Override
    public String getConsentVendorIDC1() { return Consts.get.CONSENT_C1; }
    @Override
    public String getConsentVendorIDFirebase() {
        return Consts.get.CONSENT_GOOGLE_FIREBASE;
    }
    @Override
    public String getConsentVendorIDGoogleAds() {
        return Consts.get.CONSENT_GOOGLE_ADS;
    }
    @Override
    public String getConsentVendorIDAdjust() {
        return Consts.get.CONSENT_ADJUST;
    }
    @Override
    public String getConsentVendorIDBatch() {
        return Consts.get.CONSENT_BATCH;
    }
    @Override
    public String getConsentVendorIDCrashlytics() {
        return Consts.get.CONSENT_GOOGLE_CRASHLYTICS;
    }
    @Override
    public String getConsentVendorIDP4P() {
        return Consts.get.CONSENT_P4P_ANALYTICS;
    }
}
