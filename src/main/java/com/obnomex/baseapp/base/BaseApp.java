package com.obnomex.baseapp.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.baseapp.BuildConfig;
import com.obnomex.baseapp.Consts;
import com.obnomex.baseapp.c1sdk.TSPExternalAboC1;
import com.obnomex.baseapp.c1sdk.TSPSubscriptionAboC1;
import com.obnomex.baseapp.cmp.ConsentManager;
import com.obnomex.baseapp.logic.AdjustWrapper;
import com.obnomex.baseapp.logic.BatchManager;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticleManager;
import com.obnomex.baseapp.xmlfeatures.HistoricalRestoreManager;
import com.obnomex.baseapp.xmlfeatures.MerkzettelManager;
import com.obnomex.baseapp.xmlfeatures.SearchManager;
import com.obnomex.baseapp.xmlfeatures.ThemenMonitorManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's Application base: the flavour (CloneApp) supplies its keys and ids through the
 * overridables; onCreate starts, after the library's own start, the app's managers and services.
 */
public abstract class BaseApp extends App {

    protected HistoricalRestoreManager mHistoricalRestore;

    public static BaseApp get() {
        return (BaseApp) App.get();
    }

    @Override
    public void onCreate() {
        // The consent settings follow each init; the first one is posted from App.onCreate.
        EV.register(EV_APP_INIT_DONE, ConsentManager.get());
        super.onCreate();

        ThumbsManager.init(this, getCacheDir());
        if (hasXmlFeatures()) {
            ArticleManager.init(new File(getFilesDir(), "articles").getPath());
            // reads the stored theme articles, so after ArticleManager
            ThemenMonitorManager.init(new File(getFilesDir(), "themes").getPath());
            SearchManager.init();
            MerkzettelManager.init(this);
        }
        BatchManager.INSTANCE.initOnAppCreate(this);
        startAdjust();
        startAnalytics();
    }

    /** Adjust with the flavour's app token; deferred deep links go to AdjustWrapper's listener. */
    protected void startAdjust() {
        AdjustConfig config = new AdjustConfig(this, getAdjustAppToken(),
                BuildConfig.DEBUG ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setOnDeeplinkResponseListener(AdjustWrapper.ON_DEEPLINK_RESPONSE_LISTENER);
        Adjust.onCreate(config);
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                Adjust.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Adjust.onPause();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** The app's own analytics, with the flavour's remote config. */
    protected void startAnalytics() {
        P4PLifeTracker.init(new P4PLifeTracker.InitParams(this, "p4pEventQueue.json", "p4pAnalyticsConfig.json",
                Consts.get.P4P_ANALYTICS_CONFIG_URL, null));
    }

    /* ======================== flavour values ======================== */

    public abstract String getAdjustAppToken();

    public abstract String getBatchAPIKey();

    public abstract boolean hasXmlFeatures();

    public abstract String getGoogleClientId();

    public abstract boolean usesShareTokenArticleGeneration();

    public abstract String getSSOEntitlementAccessKey();

    public abstract String getConsentVendorIDC1();

    public abstract String getConsentVendorIDFirebase();

    public abstract String getConsentVendorIDGoogleAds();

    public abstract String getConsentVendorIDAdjust();

    public abstract String getConsentVendorIDBatch();

    public abstract String getConsentVendorIDCrashlytics();

    public abstract String getConsentVendorIDP4P();

    /* ======================== app state ======================== */

    /** The main screen opens: an init that failed or is out of date is run again. */
    public void mainActivityOnCreate(Activity activity) {
        initApp(false);
    }

    /** version name and version code, e.g. "2.0.6 (468)" */
    public String getAppVersionFullForFeedback() {
        return (C.get != null ? C.get.APP_VERSION : BuildConfig.VERSION_NAME) + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /** The signed-in user's abo (SSO), null when no one is signed in; a Play subscription is not one. */
    public TSPExternalAboC1 getActiveExtAbo() {
        for (ExternalAbo abo : abo().getExternalAbos()) {
            if (abo.getClass() == TSPExternalAboC1.class) {
                return (TSPExternalAboC1) abo;
            }
        }
        return null;
    }

    /** The Play subscription bought on this device, null when there is none. */
    public TSPSubscriptionAboC1 getActiveGPSubscriptionAbo() {
        for (ExternalAbo abo : abo().getExternalAbos()) {
            if (abo instanceof TSPSubscriptionAboC1) {
                return (TSPSubscriptionAboC1) abo;
            }
        }
        return null;
    }

    /** The found articles in display order: newest issue first (see Article.compareTo). */
    public List<Article> processArticlesList(List<Article> articles) {
        List<Article> result = new ArrayList<>(articles);
        Collections.sort(result);
        return result;
    }

    /** As processArticlesList, for the articles of the issue docId only. */
    public List<Article> processArticlesListOnlyForDoc(List<Article> articles, int docId) {
        List<Article> ofDoc = new ArrayList<>();
        for (Article a : articles) {
            if (a.getPdfDocumentId() == docId) {
                ofDoc.add(a);
            }
        }
        return processArticlesList(ofDoc);
    }

    /** The store of old issues that bookmarks still point to, loaded on first use. */
    public synchronized HistoricalRestoreManager getHistoricalRestore() {
        if (mHistoricalRestore == null) {
            mHistoricalRestore = new HistoricalRestoreManager("historical.store",
                    C.get.SETTINGS_SK.getBytes(StandardCharsets.UTF_8));
            mHistoricalRestore.load();
        }
        return mHistoricalRestore;
    }
}
