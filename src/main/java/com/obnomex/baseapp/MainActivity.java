/*
 * Runs the app's main screen, which holds two sections, the e-paper kiosk and the online part,
 * each with its own bottom bar, tab containers, overlay containers and a side drawer menu.
 * onCreate binds views, builds one fragment per tab (or picks up the restored ones) and restores
 * the remembered section and tabs from static fields, so the selection outlives the activity
 * instance. onResume registers mEvReceiver for the UI events it handles; those events, the top bar
 * and the bottom bars all route into switchTab, showMainView and the show*Window helpers, which
 * swap tab visibility and add overlay fragments. onApplicationInitDone runs once the app state is
 * available: it loads kiosk and bookmark data, requests the interstitial ad, fills the
 * rating/feedback manager and applies the product mapping. Deep links in the launch intent are
 * handled after a delay and then cleared from the intent, so each link is handled at most once.
 */
package com.obnomex.baseapp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obnomex.baseapp.base.BaseActivity;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.c1sdk.C1;
import com.obnomex.baseapp.c1sdk.TSPExternalAboC1;
import com.obnomex.baseapp.cmp.ConsentManager;
import com.obnomex.baseapp.events.EventAppStateChanged;
import com.obnomex.baseapp.events.EventCMPLibraryStateChanged;
import com.obnomex.baseapp.events.EventChangeMainSection;
import com.obnomex.baseapp.events.EventCloseInAppOnlineWeb;
import com.obnomex.baseapp.events.EventInAppWebViewRequest;
import com.obnomex.baseapp.events.EventMainLogoClickEvent;
import com.obnomex.baseapp.events.EventMainTabSwitched;
import com.obnomex.baseapp.events.EventMakePurchase;
import com.obnomex.baseapp.events.EventMigration10TicketsResult;
import com.obnomex.baseapp.events.EventOnlineAVMode;
import com.obnomex.baseapp.events.EventOnlineArticleLoadRequest;
import com.obnomex.baseapp.events.EventOnlineConsentUpdate;
import com.obnomex.baseapp.events.EventOnlineCustomSchemeRequest;
import com.obnomex.baseapp.events.EventOnlineDeepLink;
import com.obnomex.baseapp.events.EventOnlineGoHome;
import com.obnomex.baseapp.events.EventOnlineLogout;
import com.obnomex.baseapp.events.EventOnlineOutbrainRequest;
import com.obnomex.baseapp.events.EventOnlineRegister;
import com.obnomex.baseapp.events.EventRequestOnlineSearch;
import com.obnomex.baseapp.events.EventSSOTaskFinished;
import com.obnomex.baseapp.events.EventShowMainSection;
import com.obnomex.baseapp.logic.AdjustWrapper;
import com.obnomex.baseapp.logic.AutoDeleteManager;
import com.obnomex.baseapp.logic.BatchManager;
import com.obnomex.baseapp.logic.Migration10TicketsManager;
import com.obnomex.baseapp.logic.SSOManager;
import com.obnomex.baseapp.logic.StartSectionManager;
import com.obnomex.baseapp.logic.TSPPopupRatingManager;
import com.obnomex.baseapp.logic.TrackingWrapper;
import com.obnomex.baseapp.logic.WebBookmarksManager;
import com.obnomex.baseapp.model.APP_STATE;
import com.obnomex.baseapp.model.BookmarksModel;
import com.obnomex.baseapp.model.KioskModel;
import com.obnomex.baseapp.model.MerkToCloudMigration;
import com.obnomex.baseapp.model.OnlineMenuItemsManager;
import com.obnomex.baseapp.model.WebArticle;
import com.obnomex.baseapp.model.WebShare;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.baseapp.view.ArchiveFragment;
import com.obnomex.baseapp.view.BoardingViewFragment;
import com.obnomex.baseapp.view.BottomBarListener;
import com.obnomex.baseapp.view.BurgerMenuFeedbackSectionFragment;
import com.obnomex.baseapp.view.BurgerMenuFragment;
import com.obnomex.baseapp.view.BurgerMenuPushOptionsFragment;
import com.obnomex.baseapp.view.BurgerMenuSettingsFragment;
import com.obnomex.baseapp.view.BurgerMenuStorageFragment;
import com.obnomex.baseapp.view.BurgerMenuUserInfoFragment;
import com.obnomex.baseapp.view.CalendarFragment;
import com.obnomex.baseapp.view.CalendarResultFragment;
import com.obnomex.baseapp.view.Dialogs;
import com.obnomex.baseapp.view.FlipAnimation;
import com.obnomex.baseapp.view.GlobalSearchFragment;
import com.obnomex.baseapp.view.InAppOnlineFragment;
import com.obnomex.baseapp.view.InAppWebViewFragment;
import com.obnomex.baseapp.view.KioskBookmarksFragment;
import com.obnomex.baseapp.view.KioskBottomBarHolder;
import com.obnomex.baseapp.view.KioskFragment;
import com.obnomex.baseapp.view.OnlineArticleBottomBarHolder;
import com.obnomex.baseapp.view.OnlineBookmarksFragment;
import com.obnomex.baseapp.view.OnlineBottomBarHolder;
import com.obnomex.baseapp.view.OnlineHomeFragment;
import com.obnomex.baseapp.view.OnlinePlusFragment;
import com.obnomex.baseapp.view.OnlineWebViewClient;
import com.obnomex.baseapp.view.RegisterViewFragment;
import com.obnomex.baseapp.view.SECTION_TYPES;
import com.obnomex.baseapp.view.TopBarHolder;
import com.obnomex.baseapp.xmlfeatures.MerkzettelManager;
import com.obnomex.baseapp.xmlfeatures.ThemenMonitorManager;
import com.obnomex.deeplinks.P4PDeeplinks;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.gui.UITask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Static guard for loadConsentView: while true, further calls return at once. It is cleared
     * after the consent view has been requested, on the UI thread in the polling case, so only one
     * load runs at a time across all activity instances.
     */
    private static final AtomicBoolean consentLoadInProgress = new AtomicBoolean(false);

    /**
     * Static, so the visible section survives activity recreation; checkAppState reads it after
     * the tabs are rebuilt. The show*Section methods write it, and a first start begins in ONLINE.
     */
    protected static APP_STATE sCurrentAppState = APP_STATE.ONLINE;

    /**
     * True while the online part is in AV mode; setOnlineAVMode writes it and finishLoginProcess
     * reads it to skip switching back to online home.
     */
    protected static boolean sOnlineAVMode = false;

    /**
     * Remembered kiosk tab, or null after resetKioskTabSelection; hideKioskTabs compares it
     * against each container's tag.
     */
    protected static SECTION_TYPES sKioskSelectedSection;
    /**
     * Remembered online tab, read by initMainTabs after recreation and through
     * getLastSelectedOnlineTab. SETTINGS is never stored here, because switchOnlineTab returns
     * before assigning it.
     */
    protected static SECTION_TYPES sOnlineSelectedSection;
    /**
     * Last tab passed to switchTab, SETTINGS included; it is sent in every EventMainTabSwitched so
     * listeners learn which tab was chosen last.
     */
    protected static SECTION_TYPES mLastSelectedTab = SECTION_TYPES.ONLINE_HOME;

    /**
     * Filled on a fresh start and refilled from the restored fragments after recreation, in this
     * order: kiosk home, archive, kiosk bookmarks, online
     * home, plus, online bookmarks. SETTINGS has no fragment. Static, so it outlives the activity
     * instance.
     */
    protected static List<BaseFragment> sTabFragments;

    /**
     * Time of the last handled share event, in milliseconds since the epoch. Starting at -1 means
     * the first share always passes the threshold test.
     */
    protected static long mEVOnlineShareTimeStamp = -1;
    /**
     * Minimum gap in milliseconds between two handled share events. With a share handled at time
     * t, another at t+400 is dropped and one at t+1200 is handled.
     */
    protected static final int ONLINE_SHARE_TIME_THRESHOLD = 1000;

    protected static boolean sWasBoardingActive = false;

    /**
     * Static and set just before the first loadAd call, so the splash interstitial is requested
     * once per process, not once per activity instance or per init.
     */
    protected static final AtomicBoolean sAdWasShown = new AtomicBoolean(false);

    /**
     * Becomes true only when init finished with an OK status. onResume then also runs the
     * auto-delete check, which onApplicationInitDone runs the first time.
     */
    protected AtomicBoolean mInitDone = new AtomicBoolean(false);

    protected Bundle mLastSavedInstanceState;

    /**
     * The four URLs below are read lazily from the main JSON by the matching show*Window method,
     * with the _v2 parameter preferred. Once found, a value is kept for the life of this instance.
     */
    protected String mOnlineUrlRegister;
    protected String mOnlineUrlPurchase;
    protected String mOnlineUrlSSOLogin;
    protected String mOnlineUrlSSOLogout;

    /**
     * The two section roots. Exactly one is VISIBLE after showKioskSection or showOnlineSection,
     * and checkAppState tests their visibility.
     */
    protected View mOnlineSection;

    protected View mKioskSection;

    /**
     * Kiosk tab containers in the order home, archive, bookmarks. Each carries its SECTION_TYPES
     * as view tag, and every show/hide loop matches on that tag.
     */
    protected List<View> mKioskTabs;

    /**
     * Online tab containers: home, plus, bookmarks and settings. The settings container is tagged
     * too, but initMainTabs puts no fragment in it.
     */
    protected List<View> mOnlineTabs;

    protected View mTabKioskHome;
    protected View mTabKioskArchive;
    protected View mTabKioskBookmarks;

    protected View mTabOnlineHome;
    protected View mTabOnlineSettings;

    protected View mTabOnlineTagesSpiegel;
    protected View mTabOnlineBookmarks;

    /**
     * Parent of both sections; the flip animation between kiosk and online runs on this view.
     */
    protected View mMainAppLayout;

    /**
     * Full-screen progress view shown while a deep link is pending. hideLoadingView hides it two
     * seconds after being called.
     */
    protected View mMainLoadingView;

    protected DrawerLayout mDrawerLayout;
    protected TopBarHolder mTopBarHolder;
    protected KioskBottomBarHolder mKioskBottomBarHolder;

    protected OnlineBottomBarHolder mOnlineBottomBarHolder;

    /**
     * Bar shown only when an AV-mode event also asks for the native bar; see setOnlineAVMode.
     */
    protected OnlineArticleBottomBarHolder mOnlineArticleBottomBarHolder;

    /**
     * Replaced on every loadAd call; mAdListener shows whatever instance is current when loading
     * ends.
     */
    protected PublisherInterstitialAd mPublisherInterstitialAd;

    /**
     * Shows the interstitial as soon as it has loaded. Failure, open, click and close need no
     * handling here, so those callbacks are empty.
     */
    protected final AdListener mAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // Guards against a load callback arriving when no ad object is held.
            if (mPublisherInterstitialAd==null){
                return;
            }
            mPublisherInterstitialAd.show();
        }

        @Override
        public void onAdFailedToLoad(int i) {

        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdClicked() {

        }
    };

    /**
     * Each event name is matched case-insensitively and its payload is cast to the matching event
     * type. A payload of another type throws ClassCastException. The receiver returns false only
     * while the activity is finishing or destroyed.
     */
    protected final EvReceiver mEvReceiver = new EvReceiver() {

        @Override
        public boolean uiEvent(final String EVENT_NAME, Object data) {
            // Once the activity is going away no event is acted on. Returning false reports that
            // to the sender.
            if (isFinishing() || isDestroyed()) {
                return false;
            }
            if ("evEventOnlineShare".equalsIgnoreCase(EVENT_NAME)) {
                // Debounce: repeated share events within ONLINE_SHARE_TIME_THRESHOLD of the last
                // handled one are ignored, so a double tap opens the share sheet once.
                if (System.currentTimeMillis() - mEVOnlineShareTimeStamp > ONLINE_SHARE_TIME_THRESHOLD) {
                    mEVOnlineShareTimeStamp = System.currentTimeMillis();
                    final WebShare share = (WebShare) data;
                    AppUtils.shareOnlineContent(MainActivity.this, share);
                }
            } else if ("evInAppWebViewRequest".equalsIgnoreCase(EVENT_NAME)) {
                EventInAppWebViewRequest ev = (EventInAppWebViewRequest) data;
                // Opened as a full in-app online web view, not the simple variant, on the overlay
                // container.
                showInAppOnlineWebView(ev.url, false);
            } else if (EventMakePurchase.EV_NAME.equalsIgnoreCase(EVENT_NAME)) {
                EventMakePurchase ev = (EventMakePurchase) data;
                makePurchase(ev.getProductId());
            } else if (EventOnlineAVMode.EV_NAME.equalsIgnoreCase(EVENT_NAME)) {
                EventOnlineAVMode ev = (EventOnlineAVMode) data;
                // The event is passed along so setOnlineAVMode can also decide about the native
                // article bar.
                setOnlineAVMode(ev.isAVMode(), ev);
            } else if ("evOnlineMenuItemClicked".equalsIgnoreCase(EVENT_NAME)) {
                showBurgerOnlineResort();
            } else if ("evDocAccessUpdated".equalsIgnoreCase(EVENT_NAME)) {
                // Access changed, so the subscriber flag for tracking and the user fields of the
                // rating/feedback manager are refreshed. If any getter throws, the remaining
                // setters in the try block are skipped.
                TrackingWrapper.INSTANCE.setSubscriptionStatus(SSOManager.INSTANCE.isUserSubscriber());
                try {
                    TSPPopupRatingManager.INSTANCE.setFeedbackUserMail(SSOManager.INSTANCE.getUserMail());
                    TSPPopupRatingManager.INSTANCE.setFeedbackUserId(SSOManager.INSTANCE.getUserId());
                    TSPPopupRatingManager.INSTANCE.setFeedbackAboStatus(SSOManager.INSTANCE.getSSOFeedbackStatusCode());
                } catch (Exception ignored) {
                }
            } else if (EventMigration10TicketsResult.EV_NAME.equalsIgnoreCase(EVENT_NAME)) {
                EventMigration10TicketsResult event = (EventMigration10TicketsResult) data;
                // Only a successful migration shows the confirmation and restores purchases; a
                // failed result is ignored here.
                if (event.isSuccess()) {
                    finish10TicketsMigrationProcess();
                }
            } else if (EventOnlineRegister.EV_NAME.equalsIgnoreCase(EVENT_NAME)) {
                EventOnlineRegister event = (EventOnlineRegister) data;
                finishRegistrationProcess(event);
            } else if ("evSSOGPPurchaseSuccess".equalsIgnoreCase(EVENT_NAME)) {
                // A store purchase made while logged out is followed by the registration window.
                // The 100 ms delay lets the purchase flow finish before the overlay is added.
                if (!SSOManager.INSTANCE.isUserLogged()) {
                    runOnUIThreadDelayed(new UITask() {
                        @Override
                        protected void doTask() {
                            showRegisterWindow();
                        }
                    }, 100);
                }
            } else if (EventOnlineCustomSchemeRequest.EV_NAME.equalsIgnoreCase(EVENT_NAME)) {
                // Hands a custom-scheme URL to whatever app handles it; if none does, the
                // exception from startActivity is swallowed and nothing happens.
                try {
                    EventOnlineCustomSchemeRequest event = (EventOnlineCustomSchemeRequest) data;
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(event.getUrl()));
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            } else if (EventShowMainSection.EV_NAME.equalsIgnoreCase(EVENT_NAME)) {
                EventShowMainSection event = (EventShowMainSection) data;
                showMainView(event.getSectionType());
            } else if (EventOnlineLogout.EV_NAME.equalsIgnoreCase(EVENT_NAME)) {
                SSOManager.INSTANCE.logout();
            } else if (EventChangeMainSection.EV_NAME.equalsIgnoreCase(EVENT_NAME)) {
                EventChangeMainSection event = (EventChangeMainSection) data;
                switchTab(event.getSection());
            } else if ("evSSOTaskFinished".equalsIgnoreCase(EVENT_NAME)) {
                EventSSOTaskFinished event = (EventSSOTaskFinished) data;
                // Navigation back to online home happens only for an internal login whose
                // subscription check did not fail. Bookmarks are re-initialised for every SSO
                // result, and consent is reloaded only when the check did not fail.
                if (event.getLoginType() == SSOManager.LOGIN_TYPE.INTERNAL &&
                        event.getCheckResult() != ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK) {
                    finishLoginProcess();
                }
                WebBookmarksManager.INSTANCE.init(MainActivity.this);
                if (event.getCheckResult() != ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK) {
                    loadConsentView();
                }
            } else if (EventOnlineOutbrainRequest.EV_NAME.equalsIgnoreCase(EVENT_NAME)) {
                EventOnlineOutbrainRequest event = (EventOnlineOutbrainRequest) data;
                launchOutbrainTab(event.getUrl());
            } else if ("evSSOLogout".equalsIgnoreCase(EVENT_NAME)) {
                // After logout, bookmarks are re-initialised for the logged-out user and the
                // consent view is loaded again.
                WebBookmarksManager.INSTANCE.init(MainActivity.this);
                loadConsentView();
            } else if (EventOnlineConsentUpdate.EV_NAME.equalsIgnoreCase(EVENT_NAME)) {
                loadConsentView();
            } else if (EventCMPLibraryStateChanged.EV_NAME.equalsIgnoreCase(EVENT_NAME)) {
                EventCMPLibraryStateChanged event = (EventCMPLibraryStateChanged) data;
                // Only the BATCH library's consent state is acted on here; state changes of other
                // library types are ignored.
                if (event.libType == ConsentManager.LIB_TYPE.BATCH) {
                    BatchManager.INSTANCE.enableUserTracking(event.isActive, MainActivity.this);
                }
            }
            // Every handled or unmatched event name gets true.
            return true;
        }
    };

    /**
     * Forwards a finished calendar selection into the kiosk result list.
     */
    protected final CalendarFragment.CalendarListener<PdfDocumentArchived> mCalendarListener = new CalendarFragment.CalendarListener<PdfDocumentArchived>() {
        @Override
        public void onResult(List<PdfDocumentArchived> allDocs, List<PdfDocumentArchived> calendarDocs, int year, int month) {
            showCalendarResult(allDocs, calendarDocs, year, month);
        }
    };

    protected final TopBarHolder.TopBarListener mTopBarListener = new TopBarHolder.TopBarListener() {
        @Override
        public void onTopBarItemClick(TopBarHolder.TOP_SECTIONS section) {
            // Dispatches on the ordinal, so the mapping below depends on the declaration order of
            // TOP_SECTIONS: 0 menu, 1 online, 2 e-paper, 3 logo. Reordering that enum changes what
            // each button does.
            switch (section.ordinal()) {
                case 0: // menu button
                    openMenu();
                    break;
                case 1: // online section button
                    showOnlineSectionWithAnimation();
                    TrackingWrapper.INSTANCE.logEvent("epaper_header_online");
                    break;
                case 2: // e-paper section button
                    showKioskSectionWithAnimation();
                    TrackingWrapper.INSTANCE.logEvent("epaper_header_epaper");
                    break;
                case 3: // logo
                    onMainLogoClick();
                    TrackingWrapper.INSTANCE.logEvent("epaper_header_logo");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A bottom-bar tap switches tab and then clears the back stack, so overlays pushed on top of
     * the previous tab do not stay over the new one.
     */
    protected final BottomBarListener mTabListener = new BottomBarListener() {
        @Override
        public void onTabClicked(final SECTION_TYPES section) {
            switchTab(section);
            clearBackStack();
        }
    };

    /**
     * Static access to the remembered online tab. It stays null until initMainTabs has run on a
     * fresh start.
     */
    public static SECTION_TYPES getLastSelectedOnlineTab() {
        return sOnlineSelectedSection;
    }

    /**
     * Re-applies the section stored in sCurrentAppState to the top bar and the views. A section
     * that is already visible is not shown again, which avoids posting evAppStateChanged twice.
     * Exceptions, for example from views not bound yet, are swallowed.
     */
    protected void checkAppState() {
        try {
            switch (sCurrentAppState) {
                case E_PAPER:
                    mTopBarHolder.setupSectionButtons(StartSectionManager.MAIN_SECTIONS.E_PAPER);
                    if (mKioskSection.getVisibility() != View.VISIBLE) {
                        showKioskSection();
                    }
                    break;
                case ONLINE:
                    mTopBarHolder.setupSectionButtons(StartSectionManager.MAIN_SECTIONS.ONLINE);
                    if (mOnlineSection.getVisibility() != View.VISIBLE) {
                        showOnlineSection();
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Waits two seconds on a background thread, then handles the intent's link on the UI thread
     * and starts hiding the loading view. hideLoadingView waits another two seconds, so the
     * loading view stays up about four seconds. onStart and onResume both call this; the first run
     * clears the link, so a later run finds no data and only hides the loading view.
     */
    protected void checkForDeepLinks() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(2 * 1000);
                    if (isFinishing()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                checkForDeepLinksImpl();
                                hideLoadingView();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the intent's data before handling it, so a second call, or a later onResume with the
     * same intent, does not open the link again. Checks run in a fixed order: both online
     * templates, then any http/https/www link, then the e-paper templates, then the P4PDeeplinks
     * handlers. The first match wins.
     */
    protected void checkForDeepLinksImpl() {
        try {
            if (getIntent() != null && getIntent().getData() != null) {
                Uri data = getIntent().getData();
                Intent intent = getIntent();
                intent.setData(null);
                setIntent(intent);
                String link = data.toString();
                if (link == null) {
                    return;
                }
                if (link.contains(Config.ONLINE_DEEP_LINK_TEMPLATE)) {
                    handleOnlineDeepLink("https://" + link.substring(Config.ONLINE_DEEP_LINK_TEMPLATE.length()));
                } else if (link.contains(Config.ONLINE_DEEP_LINK_TEMPLATE_2)) {
                    handleOnlineDeepLink("https://" + link.substring(Config.ONLINE_DEEP_LINK_TEMPLATE_2.length()));
                } else if (link.startsWith("https") || link.startsWith("http") || link.contains("www")) {
                    handleOnlineDeepLink(link.replace("www", "m"));
                } else if (link.contains(Config.EPAPER_DEEP_LINK_TEMPLATE) ||
                        link.contains(Config.EPAPER_DEEP_LINK_TEMPLATE_2)) {
                    // The link only selects the kiosk home view; handleEPaperDeepLink does not use
                    // the link further.
                    handleEPaperDeepLink(link);
                } else if (P4PDeeplinks.findHandlerForUrl(link) != null) {
                    // A link that matches none of the patterns above and has no P4PDeeplinks
                    // handler is dropped silently.
                    P4PDeeplinks.findHandlerForUrl(link).handleUrl(link);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores the bottom-bar highlight from the static selections after an overlay or back-stack
     * entry went away. It then tells listeners the last selected tab again.
     */
    protected void checkMainTabsSelection() {
        mKioskBottomBarHolder.selectSection(sKioskSelectedSection, false);
        mOnlineBottomBarHolder.selectSection(sOnlineSelectedSection, false);
        EV.post(EventMainTabSwitched.EV_NAME, new EventMainTabSwitched(mLastSelectedTab));
    }

    /**
     * Closes overlays one by one until none is left on top. Each close() must take its fragment
     * off, or getTopFragment keeps returning it and the loop does not end.
     */
    protected void clearOverlay() {
        while (getTopFragment() != null) {
            getTopFragment().close();
        }
    }

    /**
     * The null check covers calls made before initOnCreate has bound the drawer. The close event
     * is logged on every call, even when the drawer was already closed.
     */
    public void closeMenu() {
        if (mDrawerLayout == null) {
            return;
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
        TrackingWrapper.INSTANCE.logEvent("epaper_menu_close");
    }

    /**
     * While auto-delete has disabled downloads, the click does nothing and no download event is
     * tracked.
     */
    public void downloadPdf(PdfDocument doc) {
        if (AutoDeleteManager.INSTANCE.isDownloadingDisabled()) {
            return;
        }
        App.get().downloadDoc(doc);
        BatchManager.INSTANCE.trackEvent("downloaded_issue", null);
    }

    /**
     * Shows the confirmation dialog, using the time in milliseconds as a unique fragment tag.
     * Purchases are restored even if showing the dialog threw.
     */
    public void finish10TicketsMigrationProcess() {
        try {
            Dialogs.GenericAlertDialog dialog = Dialogs.GenericAlertDialog.getInstance(null);
            dialog.setPositiveBtnName(getResources().getString(R.string.ok_label));
            dialog.setMessage(getResources().getString(R.string.ten_tickets_migration_confirm_msg));
            dialog.show(getSupportFragmentManager(), System.currentTimeMillis() + "");
        } catch (Exception ignored) {
        }
        SSOManager.INSTANCE.restoreGPPurchases();
    }

    /**
     * Pops the back stack, which removes the login overlay. Unless the online part is in AV mode,
     * it then closes the menu and lands on online home with the top bar and bottom bar matching.
     */
    protected void finishLoginProcess() {
        popBackStack();
        if (!sOnlineAVMode) {
            closeMenu();
            showOnlineSection();
            mTopBarHolder.setupSectionButtons(StartSectionManager.MAIN_SECTIONS.ONLINE);
            showOnlineTab(SECTION_TYPES.ONLINE_HOME);
            mOnlineBottomBarHolder.selectSection(SECTION_TYPES.ONLINE_HOME, false);
        }
    }

    /**
     * Purchases are tied to the new SSO id before the message is shown. Pressing OK asks the
     * in-app online web view to close; if any step throws, the later steps are skipped without a
     * message.
     */
    public void finishRegistrationProcess(EventOnlineRegister event) {
        try {
            SSOManager.INSTANCE.assignPurchasesToUser(event.getSsoId());
            Dialogs.GenericAlertDialog dialog = Dialogs.GenericAlertDialog.getInstance(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        EV.post(EventCloseInAppOnlineWeb.EV_NAME, new EventCloseInAppOnlineWeb());
                    } catch (Exception ignored) {
                    }
                }
            });
            dialog.setPositiveBtnName(getResources().getString(R.string.ok_label));
            dialog.setMessage(event.getTextMessage());
            dialog.show(getSupportFragmentManager(), System.currentTimeMillis() + "");
        } catch (Exception ignored) {
        }
    }

    /**
     * Reuses the archive fragment if it is the current top fragment, otherwise the one held by the
     * fragment manager under its tag, and only creates a new one when neither exists. This way a
     * restored fragment is not duplicated. The five getters below follow the same three steps for
     * their own fragment types.
     */
    protected ArchiveFragment getArchiveTab() {
        BaseFragment tagFrag = getTopFragment();
        if (tagFrag != null && ArchiveFragment.TAG.equalsIgnoreCase(tagFrag.getTagText())) {
            return (ArchiveFragment) tagFrag;
        }
        ArchiveFragment frag = (ArchiveFragment) getSupportFragmentManager().findFragmentByTag(ArchiveFragment.TAG);
        if (frag == null) {
            return ArchiveFragment.newInstance();
        }
        return frag;
    }

    /**
     * Same lookup as getArchiveTab for the kiosk bookmarks fragment.
     */
    protected KioskBookmarksFragment getKioskBookmarksTab() {
        BaseFragment tagFrag = getTopFragment();
        if (tagFrag != null && KioskBookmarksFragment.TAG.equalsIgnoreCase(tagFrag.getTagText())) {
            return (KioskBookmarksFragment) tagFrag;
        }
        KioskBookmarksFragment frag = (KioskBookmarksFragment) getSupportFragmentManager().findFragmentByTag(KioskBookmarksFragment.TAG);
        if (frag == null) {
            return KioskBookmarksFragment.newInstance();
        }
        return frag;
    }

    /**
     * Same lookup as getArchiveTab for the kiosk home fragment.
     */
    protected KioskFragment getKioskTab() {
        BaseFragment tagFrag = getTopFragment();
        if (tagFrag != null && KioskFragment.TAG.equalsIgnoreCase(tagFrag.getTagText())) {
            return (KioskFragment) tagFrag;
        }
        KioskFragment frag = (KioskFragment) getSupportFragmentManager().findFragmentByTag(KioskFragment.TAG);
        if (frag == null) {
            return KioskFragment.newInstance();
        }
        return frag;
    }

    /**
     * Same lookup as getArchiveTab for the online bookmarks fragment.
     */
    protected OnlineBookmarksFragment getOnlineBookmarksTab() {
        BaseFragment tagFrag = getTopFragment();
        if (tagFrag != null && OnlineBookmarksFragment.TAG.equalsIgnoreCase(tagFrag.getTagText())) {
            return (OnlineBookmarksFragment) tagFrag;
        }
        OnlineBookmarksFragment frag = (OnlineBookmarksFragment) getSupportFragmentManager().findFragmentByTag(OnlineBookmarksFragment.TAG);
        if (frag == null) {
            return OnlineBookmarksFragment.newInstance();
        }
        return frag;
    }

    /**
     * Same lookup as getArchiveTab for the online home fragment.
     */
    protected OnlineHomeFragment getOnlineHomeTab() {
        BaseFragment tagFrag = getTopFragment();
        if (tagFrag != null && OnlineHomeFragment.TAG.equalsIgnoreCase(tagFrag.getTagText())) {
            return (OnlineHomeFragment) tagFrag;
        }
        OnlineHomeFragment frag = (OnlineHomeFragment) getSupportFragmentManager().findFragmentByTag(OnlineHomeFragment.TAG);
        if (frag == null) {
            return OnlineHomeFragment.newInstance();
        }
        return frag;
    }

    /**
     * Same lookup as getArchiveTab for the plus fragment.
     */
    protected OnlinePlusFragment getOnlinePlusTab() {
        BaseFragment tagFrag = getTopFragment();
        if (tagFrag != null && OnlinePlusFragment.TAG.equalsIgnoreCase(tagFrag.getTagText())) {
            return (OnlinePlusFragment) tagFrag;
        }
        OnlinePlusFragment frag = (OnlinePlusFragment) getSupportFragmentManager().findFragmentByTag(OnlinePlusFragment.TAG);
        if (frag == null) {
            return OnlinePlusFragment.newInstance();
        }
        return frag;
    }

    /**
     * Builds the tracking label from the localized tab title in lower case, so the label follows
     * the device language. Sections not listed give the empty string.
     */
    protected String getTabEventLabel(SECTION_TYPES section) {
        final Resources res = getResources();
        String result = "";
        switch (section) {
            case KIOSK_HOME:
                return res.getString(R.string.bottom_tab_bar_home_kiosk).toLowerCase();
            case KIOSK_BOOKMARKS:
                return res.getString(R.string.bottom_tab_bar_bookmarks_kiosk).toLowerCase();
            case KIOSK_ARCHIVE:
                return res.getString(R.string.bottom_tab_bar_archive_kiosk).toLowerCase();
            case ONLINE_HOME:
                return res.getString(R.string.bottom_tab_bar_home_online).toLowerCase();
            case ONLINE_BOOKMARKS:
                return res.getString(R.string.bottom_tab_bar_bookmarks_online).toLowerCase();
            case ONLINE_TAGGESSPIEGEL:
                return res.getString(R.string.bottom_tab_bar_tagesspiegel_plus).toLowerCase();
            case SETTINGS:
                return res.getString(R.string.bottom_tab_bar_settings).toLowerCase();
        }
        return result;
    }

    /**
     * Without access to the document the purchase window opens instead. With access, the zip
     * directory status decides: status 3 opens the PDF, or first asks about an update when the
     * document is marked updated and a network is available; status 0 starts a download and tracks
     * it. Any other status leaves the click without effect.
     */
    public void handleDocumentClick(PdfDocumentArchived doc) {
        if (doc == null) {
            return;
        }
        if (!App.get().abo().hasDocAccess(doc)) {
            showBuyWindow();
            return;
        } else {
            ZipDir ziDir = App.get().getZipDirForDoc(doc);
            if (3 == ziDir.getStatus()) {
                if (doc.isUpdated() && Settings.hasNetwork()) {
                    issueUpdatePopupShow(doc, ziDir);
                    return;
                } else {
                    openPdf(doc);
                    return;
                }
            } else if (ziDir.getStatus() == 0) {
                downloadPdf(doc);
                trackDownloadDoc(doc);
                return;
            }
        }
    }

    /**
     * Brings the user to kiosk home: menu closed, one back-stack entry popped, kiosk section
     * shown, bottom-bar highlight cleared and the top bar set to e-paper.
     */
    public void handleEPaperDeepLink(String link) {
        closeMenu();
        popBackStack();
        showKioskSection();
        mKioskBottomBarHolder.resetSelection();
        mTopBarHolder.setupSectionButtons(StartSectionManager.MAIN_SECTIONS.E_PAPER);
        showKioskTab(SECTION_TYPES.KIOSK_HOME);
    }

    /**
     * Empty or null links are ignored. The rest switches to the online section and picks the tab
     * from the link: a plus link opens the plus tab, any other link opens online home, and that
     * tab is remembered. The event posted at the end carries the link and the same tab, so the
     * receiving fragment loads it.
     */
    public void handleOnlineDeepLink(String link) {
        if (link == null || link.isEmpty()) {
            return;
        }
        closeMenu();
        popBackStack();
        showOnlineSection();
        mOnlineBottomBarHolder.resetSelection();
        mTopBarHolder.setupSectionButtons(StartSectionManager.MAIN_SECTIONS.ONLINE);
        boolean isTPlusLink = isTPlusLink(link);
        if (!isTPlusLink) {
            showOnlineTab(SECTION_TYPES.ONLINE_HOME);
            sOnlineSelectedSection = SECTION_TYPES.ONLINE_HOME;
        } else {
            showOnlineTab(SECTION_TYPES.ONLINE_TAGGESSPIEGEL);
            sOnlineSelectedSection = SECTION_TYPES.ONLINE_TAGGESSPIEGEL;
        }
        EV.post(EventOnlineDeepLink.EV_NAME, new EventOnlineDeepLink(link, isTPlusLink ?
                SECTION_TYPES.ONLINE_TAGGESSPIEGEL : SECTION_TYPES.ONLINE_HOME));
    }

    /**
     * With withSelected true every kiosk tab is hidden; with false the remembered tab stays
     * visible and the others are hidden. When sKioskSelectedSection is null, every tab is hidden
     * either way.
     */
    protected void hideKioskTabs(boolean withSelected) {
        for (View curTab : mKioskTabs) {
            if ((SECTION_TYPES) curTab.getTag() == sKioskSelectedSection) {
                if (withSelected) {
                    curTab.setVisibility(View.INVISIBLE);
                } else {
                    curTab.setVisibility(View.VISIBLE);
                }
            } else {
                curTab.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides the loading view after two seconds, checking again that it still exists when the
     * delayed task runs.
     */
    public void hideLoadingView() {
        if (mMainLoadingView == null) {
            return;
        }
        mMainLoadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMainLoadingView == null) {
                    return;
                }
                mMainLoadingView.setVisibility(View.GONE);
            }
        }, 2 * 1000);
    }

    /**
     * Same rule as hideKioskTabs, applied to the online tabs and sOnlineSelectedSection.
     */
    protected void hideOnlineTabs(boolean withSelected) {
        for (View curTab : mOnlineTabs) {
            if ((SECTION_TYPES) curTab.getTag() == sOnlineSelectedSection) {
                if (withSelected) {
                    curTab.setVisibility(View.INVISIBLE);
                } else {
                    curTab.setVisibility(View.VISIBLE);
                }
            } else {
                curTab.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * On a fresh start the menu fragment goes into the side container, built for the e-paper
     * state. After recreation the fragment manager restores it, so adding it again would stack a
     * second copy.
     */
    protected void initBurgerMenu(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_side_menu_container,
                    BurgerMenuFragment.newInstance(APP_STATE.E_PAPER), BurgerMenuFragment.TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Tags each tab container with its section before anything else, because the show/hide loops
     * and the selection logic rely on those tags. The rest of the method needs mTopBarHolder and
     * both bottom-bar holders to exist.
     */
    protected void initMainTabs(Bundle savedInstanceState) {
        try {
            mKioskTabs = new ArrayList<>();
            mTabKioskHome = findViewById(R.id.kiosk_home_container);
            mTabKioskHome.setTag(SECTION_TYPES.KIOSK_HOME);
            mKioskTabs.add(mTabKioskHome);
            mTabKioskArchive = findViewById(R.id.kiosk_archive_container);
            mTabKioskArchive.setTag(SECTION_TYPES.KIOSK_ARCHIVE);
            mKioskTabs.add(mTabKioskArchive);
            mTabKioskBookmarks = findViewById(R.id.kiosk_bookmarks_container);
            mTabKioskBookmarks.setTag(SECTION_TYPES.KIOSK_BOOKMARKS);
            mKioskTabs.add(mTabKioskBookmarks);

            mOnlineTabs = new ArrayList<>();
            mTabOnlineHome = findViewById(R.id.online_home_container);
            mTabOnlineHome.setTag(SECTION_TYPES.ONLINE_HOME);
            mOnlineTabs.add(mTabOnlineHome);
            mTabOnlineTagesSpiegel = findViewById(R.id.online_tagesspiegel_container);
            mTabOnlineTagesSpiegel.setTag(SECTION_TYPES.ONLINE_TAGGESSPIEGEL);
            mOnlineTabs.add(mTabOnlineTagesSpiegel);
            mTabOnlineBookmarks = findViewById(R.id.online_bookmarks_container);
            mTabOnlineBookmarks.setTag(SECTION_TYPES.ONLINE_BOOKMARKS);
            mOnlineTabs.add(mTabOnlineBookmarks);
            mTabOnlineSettings = findViewById(R.id.online_settings_container);
            mTabOnlineSettings.setTag(SECTION_TYPES.SETTINGS);
            mOnlineTabs.add(mTabOnlineSettings);

            if (savedInstanceState == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Fresh start: one fragment per container, committed in one transaction. The list
                // is filled in the order documented on sTabFragments, and the start section comes
                // from StartSectionManager.
                sTabFragments = new ArrayList<>();
                BaseFragment nextFrag = getKioskTab();
                transaction.replace(R.id.kiosk_home_container, nextFrag, KioskFragment.TAG);
                sTabFragments.add(nextFrag);

                nextFrag = getArchiveTab();
                transaction.replace(R.id.kiosk_archive_container, nextFrag, ArchiveFragment.TAG);
                sTabFragments.add(nextFrag);

                nextFrag = getKioskBookmarksTab();
                transaction.replace(R.id.kiosk_bookmarks_container, nextFrag, KioskBookmarksFragment.TAG);
                sTabFragments.add(nextFrag);

                nextFrag = getOnlineHomeTab();
                transaction.replace(R.id.online_home_container, nextFrag, OnlineHomeFragment.TAG);
                sTabFragments.add(nextFrag);

                nextFrag = getOnlinePlusTab();
                transaction.replace(R.id.online_tagesspiegel_container, nextFrag, OnlinePlusFragment.TAG);
                sTabFragments.add(nextFrag);

                nextFrag = getOnlineBookmarksTab();
                transaction.replace(R.id.online_bookmarks_container, nextFrag, OnlineBookmarksFragment.TAG);
                sTabFragments.add(nextFrag);

                transaction.commitAllowingStateLoss();

                sKioskSelectedSection = SECTION_TYPES.KIOSK_HOME;
                sOnlineSelectedSection = SECTION_TYPES.ONLINE_HOME;

                StartSectionManager.MAIN_SECTIONS initialSection = StartSectionManager.INSTANCE.getStartSection(this);
                switch (initialSection) {
                    case E_PAPER:
                        showKioskSection();
                        break;
                    case ONLINE:
                        showOnlineSection();
                        break;
                }
                mTopBarHolder.setupSectionButtons(initialSection);
            } else {
                // After recreation the fragments already sit in their containers, so the list is
                // rebuilt by container id in the same order. Containers holding no BaseFragment
                // are skipped, so the list may have fewer than six entries.
                sTabFragments = new ArrayList<>();
                int[] tabContainers = {R.id.kiosk_home_container, R.id.kiosk_archive_container, R.id.kiosk_bookmarks_container,
                        R.id.online_home_container, R.id.online_tagesspiegel_container, R.id.online_bookmarks_container};
                for (int tabContainer : tabContainers) {
                    Fragment restored = getSupportFragmentManager().findFragmentById(tabContainer);
                    if (restored instanceof BaseFragment) {
                        sTabFragments.add((BaseFragment) restored);
                    }
                }
            }
            // Re-applies the remembered kiosk tab. For KIOSK_HOME this also triggers SSOManager's
            // access check.
            if (sKioskSelectedSection != null) {
                switchKioskTab(sKioskSelectedSection);
            }
            if (sOnlineSelectedSection != null) {
                // Online home only gets its button selected, because switchOnlineTab would post
                // EventOnlineGoHome and reset the home content. Other tabs get a full switch.
                if (sOnlineSelectedSection != SECTION_TYPES.ONLINE_HOME) {
                    switchOnlineTab(sOnlineSelectedSection);
                } else {
                    mOnlineBottomBarHolder.selectSectionBtn(sOnlineSelectedSection);
                }
            }
            // An entry still on the back stack means an overlay covers the tabs, so neither bottom
            // bar keeps a highlighted tab.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                resetMainTabsSelection();
            }
            // Any exception in this method is swallowed, so one missing view skips everything
            // after it, including this final state check.
            if (sCurrentAppState != null) {
                checkAppState();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Views and the bar holders are bound first because initMainTabs uses the holders and the tab
     * containers. The migration receiver is registered here only when the 10-ticket migration flag
     * is set, while the other events are registered in onResume. A launch with link data shows the
     * loading view at once; checkForDeepLinks hides it later.
     */
    protected void initOnCreate(@Nullable Bundle savedInstanceState) {
        mLastSavedInstanceState = savedInstanceState;
        C1.get().c1ConnectorInit(this);
        mDrawerLayout = findViewById(R.id.main_drawer_layout);
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.blackTransparent60));

        mMainLoadingView = findViewById(R.id.main_progress_view);

        mKioskSection = findViewById(R.id.section_e_paper);
        mOnlineSection = findViewById(R.id.section_online);
        mMainAppLayout = findViewById(R.id.main_app_layout);
        mTopBarHolder = new TopBarHolder(findViewById(R.id.incl_main_top_bar), mTopBarListener);
        mKioskBottomBarHolder = new KioskBottomBarHolder(findViewById(R.id.incl_kiosk_bottom_bar), mTabListener);
        mOnlineBottomBarHolder = new OnlineBottomBarHolder(findViewById(R.id.incl_online_bottom_bar), mTabListener);
        mOnlineArticleBottomBarHolder = new OnlineArticleBottomBarHolder(findViewById(R.id.incl_online_article_bottom_bar));
        initMainTabs(savedInstanceState);
        initBurgerMenu(savedInstanceState);

        AutoDeleteManager.INSTANCE.init(this);
        if (getResources().getBoolean(R.bool.tickets10MigrationRequired)) {
            Migration10TicketsManager.INSTANCE.init(this);
            Migration10TicketsManager.INSTANCE.performMigrationIfNecessary();
            EV.register(EventMigration10TicketsResult.EV_NAME, mEvReceiver);
        }
        TrackingWrapper.INSTANCE.init(this);
        if (getIntent().getData() != null) {
            showLoadingView();
        }
        AdjustWrapper.trackFirstOpen(this);
    }

    /**
     * Returns false while finishing or when the fragment manager lookup throws; otherwise true
     * only if the boarding fragment is found by its tag.
     */
    public boolean isBoardingActive() {
        if (isFinishing()) {
            return false;
        }
        try {
            return getSupportFragmentManager().findFragmentByTag(BoardingViewFragment.TAG) != null;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Plain substring match, so the host string anywhere in the link, path and query included,
     * marks it as a plus link.
     */
    protected boolean isTPlusLink(String link) {
        return link.contains("plus.daily-news.example");
    }

    /**
     * Returns false when no app state exists or no mail app can take the intent. It returns true
     * without sending anything when the state has no main JSON.
     */
    @Override
    public boolean launchFeedbackEmailActivity(final int feedbackType,
                                               final int feedbackSubjectId,
                                               final int messageTemplateId) {

        if (App.get().getState() == null) {
            return false;
        }
        // get Main JSON
        MainJSON mainJSON = App.get().getState().getMainJSON();
        if (mainJSON == null) {
            return true;
        }

        // configure mail settings for the mail
        String mailTo = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
        if (mailTo == null) {
            mailTo = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
        }
        if (mailTo == null || mailTo.length() == 0) {
            mailTo = App.get().getDefaultFeedbackEmail();
        }

        String textMessage = "";
        // A template id of 0 sends an empty body. Otherwise the template is filled with version,
        // OS, hardware, device id, feedback type, app id, subscription status, tracking id, user
        // mail and user id.
        if (messageTemplateId != 0) {
            // get deviceID
            String deviceId = Settings.get().getUDIDForFeedback();

            // get app Id for the feedback
            String appId = "";
            if (C.USE_APPID) {
                appId = getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId());
            }

            String template = getResources().getText(messageTemplateId).toString();
            // Status shown in the mail body; it changes to the second string only when an SSO
            // object exists and reports valid subscription access.
            String aboStatus = "ung\u00fcltig";
            TSPExternalAboC1 sso = SSOManager.INSTANCE.getSSO();
            if (sso != null && sso.hasValidAboAccess()) {
                aboStatus = "g\u00fcltig";
            }

            // With the 10-ticket migration flag set, an eleventh argument, the redeem code, is
            // appended. The string resource used as template must have a placeholder for each
            // argument.
            if (!getResources().getBoolean(R.bool.tickets10MigrationRequired)) {
                textMessage = String.format(template, BaseApp.get().getAppVersionFullForFeedback(),
                        C.get.getAndroidOsVersion(), C.get.getAndroidHardwareName(),
                        deviceId, getString(feedbackType), appId, aboStatus, C1.get().getTrackingId(),
                        SSOManager.INSTANCE.getUserMail(), SSOManager.INSTANCE.getUserId());
            } else {
                textMessage = String.format(template, BaseApp.get().getAppVersionFullForFeedback(),
                        C.get.getAndroidOsVersion(), C.get.getAndroidHardwareName(),
                        deviceId, getString(feedbackType), appId, aboStatus, C1.get().getTrackingId(),
                        SSOManager.INSTANCE.getUserMail(), SSOManager.INSTANCE.getUserId(),
                        Migration10TicketsManager.INSTANCE.getRedeemCode());
            }
        }
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:")); // only email apps should handle this
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
        if (feedbackSubjectId != 0) {
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(feedbackSubjectId));
        }
        // The template may contain HTML markup; Html.fromHtml turns it into plain text before it
        // goes into the mail body.
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(textMessage).toString());
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            return false;
        }
        return true;
    }

    /**
     * Opens the URL in a Chrome custom tab with a share menu item. A Bundle of request header
     * names and values is attached under the extra key com.android.browser.headers. Any failure,
     * for example a malformed URL, is swallowed and nothing opens.
     */
    protected void launchOutbrainTab(String url) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.addDefaultShareMenuItem();
            CustomTabsIntent customTabsIntent = builder.build();
            Bundle bundle = new Bundle();
            bundle.putString("X-HCF-Context", "app");
            bundle.putString("X-HCF-Service", "Checkpoint");
            bundle.putString("X-TSP-Context", "app");
            bundle.putString("app_version", OnlineWebViewClient.getAppVersion());
            bundle.putString("app_adv_id", OnlineWebViewClient.getGoogleAdvId());
            customTabsIntent.intent.putExtra("com.android.browser.headers", bundle);
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } catch (Exception ignored) {
        }
    }

    /**
     * Delegates to the base class and swallows any exception it throws.
     */
    @Override
    public void layoutShowNewHelloMessages(View view) {
        try {
            super.layoutShowNewHelloMessages(view);
        } catch (Exception ignored) {
        }
    }

    /**
     * The ad request carries custom targeting with "true" or "false" for the subscriber state.
     * When consent for the GOOGLE_ADS library is not active, an AdMob network extra rdp=1 is
     * added. The ad shows itself as soon as it has loaded, through mAdListener.
     */
    protected void loadAd() {
        boolean isSubscriber = SSOManager.INSTANCE.isUserSubscriber();
        mPublisherInterstitialAd = new PublisherInterstitialAd(this);
        mPublisherInterstitialAd.setAdListener(mAdListener);
        mPublisherInterstitialAd.setAdUnitId(Config.AD_SPLASH_ID);
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        if (!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.GOOGLE_ADS)) {
            Bundle extras = new Bundle();
            extras.putInt("rdp", 1);
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        builder.addCustomTargeting(Config.AD_CUSTOM_TARGETING_KEY, isSubscriber ? "true" : "false");
        mPublisherInterstitialAd.loadAd(builder.build());
    }

    /**
     * With an auth id already present the consent view loads at once. Otherwise a background
     * thread polls up to 50 times at 200 ms, about 10 seconds, and then loads the view on the UI
     * thread even if the id is still empty. The in-progress flag is cleared on every path, so
     * later calls are not blocked for good.
     */
    public void loadConsentView() {
        if (consentLoadInProgress.get()) {
            return;
        }
        consentLoadInProgress.set(true);
        final String authId = ConsentManager.get().getAuthId();
        if (!authId.isEmpty()) {
            ConsentManager.get().loadConsentView(this);
            consentLoadInProgress.set(false);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int cnt = 0;
                        while (ConsentManager.get().getAuthId().isEmpty() && cnt < 50) {
                            ++cnt;
                            SystemClock.sleep(200);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ConsentManager.get().loadConsentView(MainActivity.this);
                                } catch (Exception ignored) {
                                } finally {
                                    consentLoadInProgress.set(false);
                                }
                            }
                        });
                    } catch (Exception ignored) {
                        consentLoadInProgress.set(false);
                    }
                }
            }).start();
        }
    }

    /**
     * withShadow true locks the drawer open; false locks it closed. unlockMenu lifts either lock.
     */
    public void lockMenu(boolean withShadow) {
        if (mDrawerLayout == null) {
            return;
        }
        if (withShadow) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Null or empty ids are ignored. The id is mapped through Config's product mapping, which
     * onApplicationInitDone may have filled from the main JSON, before the purchase starts.
     * Purchase errors are swallowed.
     */
    public void makePurchase(String purchaseId) {
        if (purchaseId == null || purchaseId.isEmpty()) {
            return;
        }
        purchaseId = Config.getMappingForProduct(purchaseId);
        try {
            C1.get().makePurchase(MainActivity.this, purchaseId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only request codes 1001 and 1017 are forwarded, each to its own connector target; any other
     * result is ignored here.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 1001) {
                C1.get().connector().onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 1017) {
                C1.get().connector().getC1ConnectorGoogleProvider().onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Kiosk data is requested for every status. The init flag and the auto-delete check follow for
     * OK, re-init and offline OK. XML-feature data loads only for the online OK statuses, because
     * offline it could not be updated.
     */
    @Override
    public void onApplicationInitDone(AppState appState) {
        KioskModel.get().requestLoad(true);
        if (appState.getStatusCode() == AppState.STATUS_OK ||
                appState.getStatusCode() == AppState.STATUS_OK_REINIT ||
                appState.getStatusCode() == AppState.STATUS_OK_OFFLINE) {
            mInitDone.set(true);
            AutoDeleteManager.INSTANCE.checkDocumentsToDelete(null);
        }
        if (BaseApp.get().hasXmlFeatures()) {
            if (appState.getStatusCode() == AppState.STATUS_OK ||
                    appState.getStatusCode() == AppState.STATUS_OK_REINIT) {
                if (ThemenMonitorManager.get() != null) {
                    ThemenMonitorManager.get().update(null);
                }
                if (MerkzettelManager.get() != null) {
                    MerkzettelManager.get().loadData();
                    MerkzettelManager.get().update();
                }
                BookmarksModel.get().load(true);
            }
        }
        // The ad is requested once per process and only with a network. The flag is set before the
        // request, so a failed load is not retried on a later init.
        if (!sAdWasShown.get() && Settings.hasNetwork()) {
            sAdWasShown.set(true);
            loadAd();
        }
        // Fills the rating/feedback manager with device, app and user data, and with its
        // thresholds from the main JSON parameters, which must be strings or the cast throws. Any
        // exception skips the remaining setters in this block.
        try {
            TSPPopupRatingManager.INSTANCE.setFeedbackAndroidHardwareName(C.get.getAndroidHardwareName());
            TSPPopupRatingManager.INSTANCE.setFeedbackAndroidOSVersion(C.get.getAndroidOsVersion());
            TSPPopupRatingManager.INSTANCE.setFeedbackAppID(C.USE_APPID ? getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId()) : "");
            TSPPopupRatingManager.INSTANCE.setFeedbackDeviceID(Settings.get().getUDIDForFeedback());
            TSPPopupRatingManager.INSTANCE.setFeedbackC1Id(C1.get().getTrackingId());
            TSPPopupRatingManager.INSTANCE.setFeedbackAppVersion(BaseApp.get().getAppVersionFullForFeedback());
            TSPPopupRatingManager.INSTANCE.setFeedbackAppName(getResources().getString(R.string.app_name));
            TSPPopupRatingManager.INSTANCE.setFeedbackMailAddress(AppUtils.getFeedbackMail());
            TSPPopupRatingManager.INSTANCE.setFeedbackUserMail(SSOManager.INSTANCE.getUserMail());
            TSPPopupRatingManager.INSTANCE.setFeedbackUserId(SSOManager.INSTANCE.getUserId());
            TSPPopupRatingManager.INSTANCE.setFeedbackAboStatus(SSOManager.INSTANCE.getSSOFeedbackStatusCode());
            Map mainParams = appState.getMainJSON().getParameters();
            TSPPopupRatingManager.INSTANCE.setMaxDownloadCount((String) mainParams.get("RatingDownload"));
            TSPPopupRatingManager.INSTANCE.setAppMaxSessionsCount((String) mainParams.get("RatingAppSession"));
            TSPPopupRatingManager.INSTANCE.setMonthsCountToRemind((String) mainParams.get("RatingMonths"));
            TSPPopupRatingManager.INSTANCE.setDaysCountToShowOnline((String) mainParams.get("RatingOnlineDays"));
            TSPPopupRatingManager.INSTANCE.setOnlineSessionMaxCount((String) mainParams.get("ROnlineSession"));
            TSPPopupRatingManager.INSTANCE.initMainDocsDownloadLogic(appState.getPdfPlaces());
        } catch (Exception ignored) {
        }
        try {
            showOnBoardingViewIfNecessary();
        } catch (Exception ignored) {
        }
        OnlineMenuItemsManager.INSTANCE.refreshOnlineItems();
        // Once the migration flag is set in the global preferences, bookmarks are initialised
        // directly; until then the migration runs instead.
        SharedPreferences spGlobal = App.getPreferences();
        if (!spGlobal.getBoolean("spMigrationDone", false)) {
            MerkToCloudMigration.INSTANCE.performMigration(this);
        } else {
            WebBookmarksManager.INSTANCE.init(this);
        }

        // productMapping is a JSON object whose keys and string values become a map, for example
        // {"a":"b"} gives a → b. An empty object leaves the current mapping in place, and
        // malformed JSON is ignored.
        try {
            String productMappingJsonData = (String) appState.getMainJSON().getParameters().get("productMapping");
            if (productMappingJsonData != null && !productMappingJsonData.isEmpty()) {
                JSONObject productMappingJSON = new JSONObject(productMappingJsonData);
                HashMap<String, String> productMapping = new HashMap<>();
                Iterator<String> ids = productMappingJSON.keys();
                while (ids.hasNext()) {
                    String iaId = ids.next();
                    String appleId = productMappingJSON.getString(iaId);
                    productMapping.put(iaId, appleId);
                }
                if (productMapping.size() > 0) {
                    Config.setProductMapping(productMapping);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Back presses are consumed in this order: consent UI, the e-paper search overlay, the top
     * fragment, the back stack, then the active tab fragment. When none of them consumes the
     * press, or anything throws, the activity finishes.
     */
    @Override
    public void onBackPressed() {
        try {
            if (ConsentManager.get().onBackPressed()) {
                return;
            }
            if (MainActivity.sCurrentAppState == APP_STATE.E_PAPER) {
                if (getSupportFragmentManager().findFragmentByTag(GlobalSearchFragment.TAG) != null) {
                    removeOverlayFragment(GlobalSearchFragment.TAG);
                    checkMainTabsSelection();
                    return;
                }
            }
            mSelectedFragment = getTopFragment();
            if (mSelectedFragment != null && mSelectedFragment.onBackPressed()) {
                return;
            }
            // After popping, the tab highlight is restored only once the stack is empty, when no
            // overlay is left to cover the tabs.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                popBackStack();
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    checkMainTabsSelection();
                }
                return;
            }
            if (sTabFragments == null || sTabFragments.isEmpty()) {
                finish();
                return;
            }
            // Only active tab fragments get the press; the first one that consumes it stops the
            // loop.
            for (BaseFragment curFrag : sTabFragments) {
                if (!curFrag.isActive()) {
                    continue;
                }
                if (curFrag.onBackPressed()) {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        checkMainTabsSelection();
                    }
                    return;
                }
            }
            finish();
        } catch (Exception ignored) {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // The base onCreate and the app hook run before the layout is set. initOnCreate must
        // follow setContentView because it looks up views.
        super.onCreate(savedInstanceState);
        BaseApp.get().mainActivityOnCreate(this);
        setContentView(R.layout.act_main);
        try {
            // The advertising id lookup blocks, so it runs on a background thread. Its result goes
            // into Config, and a failure leaves the stored value unchanged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        Config.GOOGLE_ADVERTASING_ID.set(adInfo.getId());
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        } catch (Exception ignored) {
        }
        // Phones are held in portrait, following the sensor; tablets may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        initOnCreate(savedInstanceState);
        // Registered before checkTrackersState runs, so library state events raised by that check
        // can reach mEvReceiver.
        EV.register(EventCMPLibraryStateChanged.EV_NAME, mEvReceiver);
        ConsentManager.get().checkTrackersState();
    }

    @Override
    protected void onDestroy() {
        // The connector is released before the base class tears the activity down.
        C1.get().c1ConnectorOnDestroy();
        super.onDestroy();
    }

    /**
     * The logo selects home in whichever section is current.
     */
    protected void onMainLogoClick() {
        switch (sCurrentAppState) {
            case E_PAPER:
                onMainLogoClickEpaper();
                break;
            case ONLINE:
                onMainLogoClickOnline();
                break;
        }
    }

    protected void onMainLogoClickEpaper() {
        mKioskBottomBarHolder.selectSection(SECTION_TYPES.KIOSK_HOME, true);
    }

    /**
     * Selects online home and also tells listeners that the logo was tapped in the online section.
     */
    protected void onMainLogoClickOnline() {
        mOnlineBottomBarHolder.selectSection(SECTION_TYPES.ONLINE_HOME, true);
        EV.post(EventMainLogoClickEvent.EV_NAME, new EventMainLogoClickEvent(StartSectionManager.MAIN_SECTIONS.ONLINE));
    }

    /**
     * The new intent replaces the old one so that the deep-link check in onStart and onResume
     * reads the new link. Its data also brings up the loading view at once.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
            super.onNewIntent(intent);
            if (intent.getData() != null) {
                showLoadingView();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        // Connector and rating-session hooks run before the base onPause.
        C1.get().c1ConnectorOnPause();
        TSPPopupRatingManager.INSTANCE.onApplicationPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs app init on every resume, with argument false, and registers the receiver for all
        // handled events each time the activity comes to the foreground.
        super.onResume();
        BaseApp.get().initApp(false);
        EV.register("evEventOnlineShare", mEvReceiver);
        EV.register("evInAppWebViewRequest", mEvReceiver);
        EV.register(EventMakePurchase.EV_NAME, mEvReceiver);
        EV.register(EventOnlineAVMode.EV_NAME, mEvReceiver);
        EV.register("evOnlineMenuItemClicked", mEvReceiver);
        EV.register("evDocAccessUpdated", mEvReceiver);
        EV.register(EventOnlineRegister.EV_NAME, mEvReceiver);
        EV.register("evSSOGPPurchaseSuccess", mEvReceiver);
        EV.register(EventOnlineCustomSchemeRequest.EV_NAME, mEvReceiver);
        EV.register(EventOnlineOutbrainRequest.EV_NAME, mEvReceiver);
        EV.register(EventShowMainSection.EV_NAME, mEvReceiver);
        EV.register(EventOnlineLogout.EV_NAME, mEvReceiver);
        EV.register(EventChangeMainSection.EV_NAME, mEvReceiver);
        EV.register("evSSOTaskFinished", mEvReceiver);
        EV.register("evSSOLogout", mEvReceiver);
        EV.register(EventOnlineConsentUpdate.EV_NAME, mEvReceiver);
        if (mInitDone.get()) {
            AutoDeleteManager.INSTANCE.checkDocumentsToDelete(null);
        }
        C1.get().c1ConnectorOnResume();
        TSPPopupRatingManager.INSTANCE.onApplicationResume(this);
        // A link still in the intent at this point gets the loading view and a delayed check.
        if (getIntent() != null && getIntent().getData() != null) {
            showLoadingView();
            checkForDeepLinks();
        }
        // Consent is requested on every resume; the static guard drops overlapping requests.
        loadConsentView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        BatchManager.INSTANCE.onStart();
        // Deep-link check on every start; see checkForDeepLinks for the interaction with onResume.
        checkForDeepLinks();
    }

    @Override
    protected void onStop() {
        BatchManager.INSTANCE.onStop();
        super.onStop();
    }

    /**
     * The null check covers calls before initOnCreate; the open event is logged on every call.
     */
    public void openMenu() {
        if (mDrawerLayout == null) {
            return;
        }
        mDrawerLayout.openDrawer(GravityCompat.START);
        TrackingWrapper.INSTANCE.logEvent("epaper_menu_open");
    }

    /**
     * Null articles are ignored. The load request is posted before the tab switch, and online home
     * becomes the remembered and highlighted online tab.
     */
    public void openOnlineArticle(WebArticle article) {
        if (article == null) {
            return;
        }
        sOnlineSelectedSection = SECTION_TYPES.ONLINE_HOME;
        EV.post("evEventOnlineArticleLoadRequest", new EventOnlineArticleLoadRequest(article));
        mOnlineBottomBarHolder.selectSection(SECTION_TYPES.ONLINE_HOME, false);
        showOnlineTab(SECTION_TYPES.ONLINE_HOME);
    }

    /**
     * Adjusts the rating session counter, then opens the document at page 0.
     */
    public void openPdf(PdfDocument doc) {
        TSPPopupRatingManager.INSTANCE.correctAppSessionCounter();
        openPdf(doc, 0, false);
    }

    /**
     * Clears the kiosk selection and adds the search fragment above the kiosk tabs without a
     * back-stack entry; onBackPressed removes it by tag.
     */
    public void performEpaperSearch(String query) {
        resetKioskTabSelection();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(R.id.kiosk_extra_container, GlobalSearchFragment.newInstance(query, true), GlobalSearchFragment.TAG);
        t.commitAllowingStateLoss();
    }

    /**
     * Posts the search to the online home fragment, shows that tab, clears any overlays and
     * unhighlights the bottom bar.
     */
    public void performOnlineSearch(String query) {
        EV.post(EventRequestOnlineSearch.EV_NAME, new EventRequestOnlineSearch(query));
        showOnlineTab(SECTION_TYPES.ONLINE_HOME);
        clearBackStack();
        mOnlineBottomBarHolder.resetSelection();
    }

    /**
     * Adds title, release date and an ads flag, set only for main-group documents, to the reader
     * intent. It also adds feedback and user fields, skipping the rest of them if one throws. The
     * share base URL is added only when the main JSON defines it.
     */
    @Override
    public PdfReader.Opener preparePdfOpener(PdfDocument doc, int pageNumber,
                                             boolean showLoadingDialog, boolean showOverlay) {
        PdfReader.Opener o = super.preparePdfOpener(doc, pageNumber, showLoadingDialog, showOverlay);
        o.getIntent().putExtra("PDF_BURGER_TITLE", doc.getName());
        o.getIntent().putExtra("PDF_BURGER_DATE", AppUtils.PDF_BURGER_DATE_SDF.format(doc.getReleaseDateFull()));
        o.getIntent().putExtra("extra_ads_enabled", KioskModel.isMainGroupDoc(doc));
        try {
            o.getIntent().putExtra("extra_feedback_app_name", getResources().getString(R.string.app_name));
            o.getIntent().putExtra("extra_feedback_hardware_name", C.get.getAndroidHardwareName());
            o.getIntent().putExtra("extra_feedback_os_version", C.get.getAndroidOsVersion());
            o.getIntent().putExtra("extra_feedback_app_version", BaseApp.get().getAppVersionFullForFeedback());
            o.getIntent().putExtra("extra_feedback_app_id", C.USE_APPID ? getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId()) : "");
            o.getIntent().putExtra("extra_feedback_device_id", Settings.get().getUDIDForFeedback());
            o.getIntent().putExtra("extra_feedback_c1_id", C1.get().getTrackingId());
            o.getIntent().putExtra("extra_user_sso_email", SSOManager.INSTANCE.getUserMail());
            o.getIntent().putExtra("extra_user_sso_id", SSOManager.INSTANCE.getUserId());
            o.getIntent().putExtra("extra_feedback_abo_status", SSOManager.INSTANCE.getSSOFeedbackStatusCode());
            o.getIntent().putExtra("extra_feedback_mail", AppUtils.getFeedbackMail());
        } catch (Exception ignored) {
        }
        if (App.get().getState() != null && App.get().getState().getMainJSON() != null) {
            String shareUrl = App.get().getState().getMainJSON().getParameter("shareArtBaseUrl");
            if (shareUrl != null) {
                o.getIntent().putExtra("extra_article_share_url", shareUrl);
            }
        }
        return o;
    }

    /**
     * Removes the fragment with the given tag without adding to the back stack; any exception is
     * swallowed.
     */
    public void removeOverlayFragment(String sender) {
        try {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(sender)).commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears both the remembered kiosk tab and its highlight, so hideKioskTabs(false) afterwards
     * shows no kiosk tab.
     */
    protected void resetKioskTabSelection() {
        sKioskSelectedSection = null;
        mKioskBottomBarHolder.resetSelection();
    }

    /**
     * Only clears the highlight. The static selections stay, so checkMainTabsSelection can restore
     * it later.
     */
    protected void resetMainTabsSelection() {
        mKioskBottomBarHolder.resetSelection();
        mOnlineBottomBarHolder.resetSelection();
    }

    /**
     * Ignored before the bar holders exist. AV mode hides the online bottom bar. With an event
     * given, the native article bar is shown only when AV mode and the native-bar flag are both
     * set.
     */
    public void setOnlineAVMode(boolean isAVMode, EventOnlineAVMode e) {
        if (mOnlineBottomBarHolder == null) {
            return;
        }
        sOnlineAVMode = isAVMode;
        mOnlineBottomBarHolder.setVisibility(isAVMode ? View.GONE : View.VISIBLE);
        if (e != null) {
            if (e.isAVMode() && e.isNativeBarAVMode()) {
                mOnlineArticleBottomBarHolder.show();
            } else {
                mOnlineArticleBottomBarHolder.hide();
            }
        }
    }

    /**
     * Each burger sub-screen is added on top of the side menu container without a back-stack
     * entry; the four methods below and showPushOptions work the same way.
     */
    public void showBurgerFeedbackSection() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(R.id.main_side_menu_container, BurgerMenuFeedbackSectionFragment.newInstance(), BurgerMenuFeedbackSectionFragment.TAG);
        t.commitAllowingStateLoss();
    }

    /**
     * Returns to online home with no bottom-bar highlight.
     */
    public void showBurgerOnlineResort() {
        mOnlineBottomBarHolder.resetSelection();
        showOnlineTab(SECTION_TYPES.ONLINE_HOME);
    }

    public void showBurgerSettings() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(R.id.main_side_menu_container, BurgerMenuSettingsFragment.newInstance(), BurgerMenuSettingsFragment.TAG);
        t.commitAllowingStateLoss();
    }

    public void showBurgerStorageOptions() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(R.id.main_side_menu_container, BurgerMenuStorageFragment.newInstance(), BurgerMenuStorageFragment.TAG);
        t.commitAllowingStateLoss();
    }

    public void showBurgerUserInfo() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(R.id.main_side_menu_container, BurgerMenuUserInfoFragment.newInstance(), BurgerMenuUserInfoFragment.TAG);
        t.commitAllowingStateLoss();
    }

    /**
     * Finds the purchase URL once, with aboUrl_v2 preferred over aboUrl. Without a URL nothing
     * opens; otherwise the purchase page opens as an overlay and the paywall-open event is
     * tracked.
     */
    public void showBuyWindow() {
        if (mOnlineUrlPurchase == null) {
            try {
                mOnlineUrlPurchase = App.get().getState().getMainJSON().getParameter("aboUrl_v2");
                if (mOnlineUrlPurchase == null) {
                    mOnlineUrlPurchase = App.get().getState().getMainJSON().getParameter("aboUrl");
                }
            } catch (Exception ignored) {
            }
        }
        if (mOnlineUrlPurchase == null) {
            return;
        }
        addFragment(
                InAppOnlineFragment.newInstance(mOnlineUrlPurchase, false),
                R.id.overlay_container,
                false, 0, 0);
        AdjustWrapper.trackEvent(AdjustWrapper.EVENT_PAY_WALL_OPEN);
    }

    /**
     * The calendar gets the documents and the listener before it is added as an overlay.
     */
    public void showCalendar(List<PdfDocumentArchived> docs, CalendarFragment.CalendarListener<PdfDocumentArchived> listener) {
        CalendarFragment frag = new CalendarFragment();
        frag.initCalendar(docs, listener);
        addFragment(frag, R.id.overlay_container, false, 0, 0);
    }

    public void showCalendar(List<PdfDocumentArchived> docs) {
        showCalendar(docs, mCalendarListener);
    }

    /**
     * Results go into the kiosk extra container above the tabs, with the kiosk highlight cleared.
     */
    public void showCalendarResult(List<PdfDocumentArchived> allDocs, List<PdfDocumentArchived> resultList,
                                   int year, int month) {
        mKioskBottomBarHolder.resetSelection();
        addFragment(
                CalendarResultFragment.newInstance(allDocs, resultList, year, month),
                R.id.kiosk_extra_container,
                false, 0, 0);
    }

    /**
     * Opens a second archive instance in demo mode above the kiosk tabs.
     */
    public void showDemoView() {
        resetKioskTabSelection();
        addFragment(ArchiveFragment.newInstance(true), R.id.kiosk_extra_container, false, 0, 0);
    }

    /**
     * Ignored while finishing; errors adding the overlay are swallowed.
     */
    public void showInAppOnlineWebView(final String url, final boolean isSimpleAppWebView) {
        if (isFinishing()) {
            return;
        }
        try {
            addFragment(
                    InAppOnlineFragment.newInstance(url, isSimpleAppWebView),
                    R.id.overlay_container,
                    false, 0, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Defaults to the simple web view variant.
     */
    public void showInAppWebView(final String url) {
        showInAppWebView(url, true);
    }

    public void showInAppWebView(final String url, final boolean isSimpleAppWebView) {
        if (isFinishing()) {
            return;
        }
        try {
            addFragment(
                    InAppWebViewFragment.newInstance(url, isSimpleAppWebView),
                    R.id.overlay_container,
                    false, 0, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Switches instantly and tells listeners through evAppStateChanged. The animated variant below
     * changes the same state and tab visibility but leaves the section swap to FlipAnimation.
     */
    protected void showKioskSection() {
        sCurrentAppState = APP_STATE.E_PAPER;
        hideKioskTabs(false);
        hideOnlineTabs(true);
        mKioskSection.setVisibility(View.VISIBLE);
        mOnlineSection.setVisibility(View.GONE);
        EV.post("evAppStateChanged", new EventAppStateChanged(APP_STATE.E_PAPER));
    }

    protected void showKioskSectionWithAnimation() {
        sCurrentAppState = APP_STATE.E_PAPER;
        hideKioskTabs(false);
        hideOnlineTabs(true);
        EV.post("evAppStateChanged", new EventAppStateChanged(APP_STATE.E_PAPER));
        FlipAnimation flipAnimation = new FlipAnimation(mOnlineSection, mKioskSection);
        mMainAppLayout.startAnimation(flipAnimation);
    }

    /**
     * Changes only which kiosk container is visible; the remembered selection and the highlight
     * stay as they were.
     */
    public void showKioskTab(SECTION_TYPES tab) {
        for (View curTab : mKioskTabs) {
            if (tab == (SECTION_TYPES) curTab.getTag()) {
                curTab.setVisibility(View.VISIBLE);
            } else {
                curTab.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showLoadingView() {
        if (mMainLoadingView == null) {
            return;
        }
        mMainLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Only KIOSK_HOME and ONLINE_HOME switch anything; other sections just close the menu and pop
     * one back-stack entry.
     */
    public void showMainView(SECTION_TYPES section) {
        closeMenu();
        popBackStack();
        switch (section) {
            case KIOSK_HOME:
                showKioskSection();
                mTopBarHolder.setupSectionButtons(StartSectionManager.MAIN_SECTIONS.E_PAPER);
                showKioskTab(SECTION_TYPES.KIOSK_HOME);
                mKioskBottomBarHolder.selectSection(SECTION_TYPES.KIOSK_HOME, false);
                break;
            case ONLINE_HOME:
                showOnlineSection();
                mTopBarHolder.setupSectionButtons(StartSectionManager.MAIN_SECTIONS.ONLINE);
                showOnlineTab(SECTION_TYPES.ONLINE_HOME);
                mOnlineBottomBarHolder.selectSection(SECTION_TYPES.ONLINE_HOME, false);
                break;
        }
    }

    /**
     * Shown at most once per install: the flag lives in its own preferences file and is set only
     * after the fragment was added. No onboarding URL means no onboarding and no flag, so a URL
     * that appears later is still shown.
     */
    protected void showOnBoardingViewIfNecessary() {
        SharedPreferences spGlobal = getSharedPreferences("spGlobalSharedPreferencesStorage", MODE_PRIVATE);
        if (spGlobal.getBoolean("spGlobalParamOnBoardWasShown", false)) {
            return;
        }
        String url = App.get().getState().getMainJSON().getParameter("onboardUrl_v2");
        if (url == null) {
            url = App.get().getState().getMainJSON().getParameter("onboardUrl");
        }
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            addFragment(
                    BoardingViewFragment.newInstance(url, false),
                    R.id.overlay_container,
                    false, 0, 0);
            spGlobal.edit().putBoolean("spGlobalParamOnBoardWasShown", true).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Instant counterpart of showOnlineSectionWithAnimation; both set the state and tab visibility
     * and post the same event.
     */
    protected void showOnlineSection() {
        sCurrentAppState = APP_STATE.ONLINE;
        hideKioskTabs(true);
        hideOnlineTabs(false);
        mKioskSection.setVisibility(View.GONE);
        mOnlineSection.setVisibility(View.VISIBLE);
        EV.post("evAppStateChanged", new EventAppStateChanged(APP_STATE.ONLINE));
    }

    protected void showOnlineSectionWithAnimation() {
        sCurrentAppState = APP_STATE.ONLINE;
        hideKioskTabs(true);
        hideOnlineTabs(false);
        EV.post("evAppStateChanged", new EventAppStateChanged(APP_STATE.ONLINE));
        FlipAnimation flipAnimation = new FlipAnimation(mKioskSection, mOnlineSection);
        mMainAppLayout.startAnimation(flipAnimation);
    }

    /**
     * Like showKioskTab, changes visibility only and leaves selection and highlight alone.
     */
    public void showOnlineTab(SECTION_TYPES tab) {
        for (View curTab : mOnlineTabs) {
            if (tab == (SECTION_TYPES) curTab.getTag()) {
                curTab.setVisibility(View.VISIBLE);
            } else {
                curTab.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showPushOptions() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(R.id.main_side_menu_container, BurgerMenuPushOptionsFragment.newInstance(), BurgerMenuPushOptionsFragment.TAG);
        t.commitAllowingStateLoss();
    }

    /**
     * Registration URL found once, registerUrl_v2 before registerUrl; without one nothing opens.
     */
    public void showRegisterWindow() {
        if (mOnlineUrlRegister == null) {
            try {
                mOnlineUrlRegister = App.get().getState().getMainJSON().getParameter("registerUrl_v2");
                if (mOnlineUrlRegister == null) {
                    mOnlineUrlRegister = App.get().getState().getMainJSON().getParameter("registerUrl");
                }
            } catch (Exception ignored) {
            }
        }
        if (mOnlineUrlRegister == null) {
            return;
        }
        addFragment(
                RegisterViewFragment.newInstance(mOnlineUrlRegister, false),
                R.id.overlay_container,
                false, 0, 0);
    }

    /**
     * Login URL found once, loginUrl_v2 before loginUrl; opened as an in-app online overlay.
     */
    public void showSSOLoginWindow() {
        if (mOnlineUrlSSOLogin == null) {
            try {
                mOnlineUrlSSOLogin = App.get().getState().getMainJSON().getParameter("loginUrl_v2");
                if (mOnlineUrlSSOLogin == null) {
                    mOnlineUrlSSOLogin = App.get().getState().getMainJSON().getParameter("loginUrl");
                }
            } catch (Exception ignored) {
            }
        }
        if (mOnlineUrlSSOLogin == null) {
            return;
        }
        addFragment(
                InAppOnlineFragment.newInstance(mOnlineUrlSSOLogin, false),
                R.id.overlay_container,
                false, 0, 0);
    }

    /**
     * Logout URL found once, logoutUrl_v2 before logoutUrl; opened as an in-app online overlay.
     */
    public void showSSOLogoutWindow() {
        if (mOnlineUrlSSOLogout == null) {
            try {
                mOnlineUrlSSOLogout = App.get().getState().getMainJSON().getParameter("logoutUrl_v2");
                if (mOnlineUrlSSOLogout == null) {
                    mOnlineUrlSSOLogout = App.get().getState().getMainJSON().getParameter("logoutUrl");
                }
            } catch (Exception ignored) {
            }
        }
        if (mOnlineUrlSSOLogout == null) {
            return;
        }
        addFragment(
                InAppOnlineFragment.newInstance(mOnlineUrlSSOLogout, false),
                R.id.overlay_container,
                false, 0, 0);
    }

    /**
     * An open e-paper search overlay is removed first so the chosen tab is not covered. The tab is
     * shown, highlighted and remembered; kiosk home also triggers the access check.
     */
    protected void switchKioskTab(final SECTION_TYPES section) {
        if (getSupportFragmentManager().findFragmentByTag(GlobalSearchFragment.TAG) != null) {
            removeOverlayFragment(GlobalSearchFragment.TAG);
        }
        for (View curTab : mKioskTabs) {
            if (section == (SECTION_TYPES) curTab.getTag()) {
                curTab.setVisibility(View.VISIBLE);
            } else {
                curTab.setVisibility(View.INVISIBLE);
            }
        }
        mKioskBottomBarHolder.selectSectionBtn(section);
        sKioskSelectedSection = section;
        if (section == SECTION_TYPES.KIOSK_HOME) {
            SSOManager.INSTANCE.checkAccess();
        }
    }

    /**
     * SETTINGS has no tab: it opens the drawer with the settings screen and leaves the remembered
     * online tab unchanged. Choosing home posts EventOnlineGoHome before the tab is shown.
     */
    protected void switchOnlineTab(final SECTION_TYPES section) {
        if (section == SECTION_TYPES.SETTINGS) {
            openMenu();
            showBurgerSettings();
            return;
        }
        if (section == SECTION_TYPES.ONLINE_HOME) {
            EV.post(EventOnlineGoHome.EV_NAME, null);
        }
        for (View curTab : mOnlineTabs) {
            if (section == (SECTION_TYPES) curTab.getTag()) {
                curTab.setVisibility(View.VISIBLE);
            } else {
                curTab.setVisibility(View.INVISIBLE);
            }
        }
        mOnlineBottomBarHolder.selectSectionBtn(section);
        sOnlineSelectedSection = section;
    }

    /**
     * Null is ignored. The three kiosk sections go to switchKioskTab and every other section to
     * switchOnlineTab; then the screen visit and a tab-specific event are tracked and listeners
     * are told.
     */
    protected void switchTab(SECTION_TYPES section) {
        if (section == null) {
            return;
        }
        mLastSelectedTab = section;
        if (section == SECTION_TYPES.KIOSK_HOME || section == SECTION_TYPES.KIOSK_ARCHIVE
                || section == SECTION_TYPES.KIOSK_BOOKMARKS) {
            switchKioskTab(section);
        } else {
            switchOnlineTab(section);
        }
        BatchManager.INSTANCE.trackEvent("visited_screens", getTabEventLabel(section));
        switch (section) {
            case KIOSK_HOME:
                TrackingWrapper.INSTANCE.logEvent("epaper_footer_overview");
                break;
            case KIOSK_BOOKMARKS:
                TrackingWrapper.INSTANCE.logEvent("epaper_footer_watchlist");
                break;
            case KIOSK_ARCHIVE:
                TrackingWrapper.INSTANCE.logEvent("epaper_footer_issues");
                break;
            case ONLINE_HOME:
                TrackingWrapper.INSTANCE.logEvent("online_navbar_home");
                break;
            case ONLINE_TAGGESSPIEGEL:
                TrackingWrapper.INSTANCE.logEvent("online_navbar_plus");
                break;
            case SETTINGS:
                TrackingWrapper.INSTANCE.logEvent("online_navbar_setup");
                break;
            case ONLINE_BOOKMARKS:
                TrackingWrapper.INSTANCE.logEvent("online_navbar_watchlist");
                break;
        }
        EV.post(EventMainTabSwitched.EV_NAME, new EventMainTabSwitched(mLastSelectedTab));
    }

    /**
     * Free documents are tracked with their group name, the newest issue and older issues with
     * their full release date, each under its own event name.
     */
    protected void trackDownloadDoc(PdfDocumentArchived doc) {
        if (KioskModel.get().isFreeDoc(doc)) {
            TrackingWrapper.INSTANCE.logEvent("epaper_load_flyer", doc.getGroup().getName());
        } else if (KioskModel.get().isNewestDoc(doc)) {
            TrackingWrapper.INSTANCE.logEvent("epaper_load_current_issue", doc.getReleaseDateFullStr());
        } else {
            TrackingWrapper.INSTANCE.logEvent("epaper_load_issue", doc.getReleaseDateFullStr());
        }
    }

    /**
     * Lifts any lock set by lockMenu; ignored before the drawer is bound.
     */
    public void unlockMenu() {
        if (mDrawerLayout == null) {
            return;
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
