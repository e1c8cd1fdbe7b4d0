/*
 * Decides when to show an app-rating prompt and keeps its counters and flags in a private
 * SharedPreferences file. onApplicationResume binds the current activity, loads the stored state
 * and thresholds, and may call showPopupIfDue. Download events of 'main' documents and app pauses
 * feed the counters. Three routes lead to the start dialog: the first-time download threshold
 * (spNeedToShow), a session count after "remind" (spNeedToRemind), and a date after "no"
 * (spNeedToRemindAfterSkip). The dialog listeners switch these flags. onApplicationResume must run
 * first, because several methods read prefs directly.
 */
package com.obnomex.baseapp.logic;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.view.Dialogs;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.download.zip.ZipDir;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Logic for displaying the dialog for rating app in GooglPlay
 */
public enum TSPPopupRatingManager {
    /**
     * Singleton instance.
     */
    INSTANCE;

    public static final String TAG = TSPPopupRatingManager.class.getSimpleName();
    public static final String P4P_PARAM_DOWNLOAD_COUNT = "RatingDownload";
    public static final String P4P_PARAM_APP_SESSIONS_COUNT = "RatingAppSession";
    public static final String P4P_PARAM_ONLINE_DAYS_TO_SHOW = "RatingOnlineDays";
    public static final String P4P_PARAM_ONLINE_SESSIONS_COUNT = "ROnlineSession";
    public static final String P4P_PARAM_MONTHS_TO_REMIND = "RatingMonths";

    /**
     * Bound only in onApplicationResume to the "spPopRatingManager" file; stays null until the
     * first resume.
     */
    private SharedPreferences prefs;

    /**
     * Persisted under spFeedbackMailAddress and reloaded on each resume, so it survives process
     * restarts.
     */
    private String feedbackMailAddress = "";

    /**
     * Feedback details set by the setFeedback* setters; they are held only in memory and passed in
     * this order to the mail body template in sendFeedbackMail.
     */
    private String appId = "";
    private String deviceId = "";
    private String appVersion = "";
    private String androidOsVersion = "";
    private String hardwareName = "";
    private String appName = "";
    private String c1Id = "";
    private String userMail = "";
    private String userId = "";
    private String aboStatus = "";

    /**
     * In-memory mirrors of the stored counters; each change is also written to prefs so the counts
     * carry across sessions.
     */
    private int downloadCount = 0;
    private int appSessionCount = 0;
    private int onlineSessionCount = 0;
    /**
     * Set by setArticleFlag and consumed by the next counted onApplicationPause, which turns it
     * into one online session.
     */
    private boolean onlineArticleWasRead = false;

    // saved as Long value in SharedPreferences
    private long remindDateMillis = 0L;
    /**
     * Derived from remindDateMillis on resume only when the stored value is positive; the date
     * after which the skip route may show the start dialog.
     */
    private Date remindDate = null;

    // saved as Long value in SharedPreferences
    private long onlineStartMillis = 0L;
    /**
     * Date after which showOnlineRatingDialogIfNecessary may fire; fixed once by
     * setDaysCountToShowOnline and reloaded on resume.
     */
    private Date onlineStartDate = null;

    /**
     * Defaults used until onApplicationResume overwrites them with stored values; the same numbers
     * are the getInt defaults there.
     */
    private int monthsToRemind = 4;
    private int maxDownloadCount = 7;
    private int maxAppSessionCount = 7;
    private int onlineDaysToShow = 7;
    private int onlineMaxSessionCount = 7;

    /**
     * Package-private so RatingDialogRunnable can read them; replaced on every resume and on every
     * show*Popup call.
     */
    FragmentManager fragmentManager;
    AppCompatActivity activity;

    /**
     * Set as soon as a dialog is posted to the UI thread and cleared by each listener's onClick;
     * while true, showPopupIfDue does nothing, so automatic checks don't stack dialogs.
     */
    private static boolean dialogShowing = false;

    /**
     * Collection holding ids of main documents that can be evaluated for rating permission.
     */
    private final Set<Integer> downloadedDocIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Collection holding event names running while document are downloading that can be evaluated for rating permission.
     */
    private final Set<String> mainDocEventNames = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Collection holding event names that have already been handled.
     * This is done to make sure downloads are counted only once.
     */
    private final Set<String> handledEventNames = new HashSet<>();

    /**
     * Listener for user's answering first dialog
     *
     */
    private final DialogInterface.OnClickListener ratingStartListener = new DialogInterface.OnClickListener() {

        // Whatever the button, spNeedToShow is cleared first, so the download-count route never
        // fires again. Positive goes on to the rating dialog. Negative turns off the session
        // route, arms the date route and opens the feedback mail.
        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("spNeedToShow", false);
                editor.apply();
            }

            // Cleared before showRatingDialog runs, which sets the flag again for the second
            // dialog.
            dialogShowing = false;
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    dismissDialog(dialog);
                    showRatingDialog();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dismissDialog(dialog);

                    if (prefs != null)
                        prefs.edit().putBoolean("spNeedToRemind", false).apply();

                    if (prefs != null)
                        prefs.edit().putBoolean("spNeedToRemindAfterSkip", true).apply();

                    if (prefs != null) {
                        // Example: with monthsToRemind 4, a click on 15 January gives 15 May;
                        // Calendar clamps to the month end, so 31 October gives the last day of
                        // February.
                        final Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MONTH, monthsToRemind);
                        remindDate = calendar.getTime();
                        remindDateMillis = calendar.getTime().getTime();
                        prefs.edit().putLong("spRemindDate", remindDateMillis).apply();
                    }
                    if (activity != null) {
                        // Failures such as having no mail app are swallowed, so the answer is
                        // still saved.
                        try {
                            sendFeedbackMail();
                        } catch (final Exception e) {
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Listener for user's answering rating dialog
     */
    private final DialogInterface.OnClickListener ratingListener = new DialogInterface.OnClickListener() {

        // Every button first resets both remind routes, the remind date and the session count. The
        // chosen button then arms at most one route: positive opens the store and arms none,
        // negative arms the date route, and neutral arms the session-count route starting from
        // zero.
        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("spNeedToRemind", false);
                editor.putBoolean("spNeedToRemindAfterSkip", false);
                editor.apply();

                remindDateMillis = 0L;
                remindDate = null;
                if (prefs != null)
                    prefs.edit().putLong("spRemindDate", remindDateMillis).apply();

                appSessionCount = 0;
                if (prefs != null)
                    prefs.edit().putInt("spAppSessionCount", appSessionCount).apply();
            }

            dialogShowing = false;
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    dismissDialog(dialog);
                    openStoreListing();
                    break;

                // "No" schedules one more start dialog monthsToRemind months from now, through
                // showPopupIfDue's third route.
                case DialogInterface.BUTTON_NEGATIVE:
                    if (prefs != null) {
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("spNeedToRemindAfterSkip", true);
                        editor.apply();
                    }

                    if (prefs != null) {
                        final Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MONTH, monthsToRemind);
                        remindDate = calendar.getTime();
                        remindDateMillis = calendar.getTime().getTime();
                        prefs.edit().putLong("spRemindDate", remindDateMillis).apply();
                    }
                    dismissDialog(dialog);
                    break;

                // With maxAppSessionCount 7, seven counted pauses bring appSessionCount to 7, and
                // the next resume shows the start dialog.
                case DialogInterface.BUTTON_NEUTRAL:
                    if (prefs != null) {
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("spNeedToRemind", true);
                        editor.apply();
                    }
                    dismissDialog(dialog);

                    break;
            }
        }
    };

    /**
     * Any button sets spRatingDisabled, written with commit so it reaches storage before the
     * method returns; onApplicationResume then skips its automatic check. Positive also opens the
     * feedback mail.
     */
    final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
            dialogShowing = false;
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("spRatingDisabled", true);
                editor.commit();
            }

            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    dismissDialog(dialog);
                    if (activity != null) {
                        try {
                            sendFeedbackMail();
                        } catch (final Exception e) {
                        }
                    }

                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dismissDialog(dialog);
                    break;
            }
        }
    };

    /**
     * Makes the next onApplicationPause skip counting and clear this flag, so only one pause is
     * left out.
     */
    public void blockAppSessionCounter() {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean("spBlockSessionCounter", true).apply();
    }

    /**
     * Consumed by the next onApplicationResume, which takes one session back off the counter.
     */
    @SuppressWarnings("unused")
    public void correctAppSessionCounter() {
        if (prefs == null) {
            return;
        }
        prefs.edit().putBoolean("spCorrectSessionCounter", true).apply();
    }

    /**
     * Only counts while the session-count route is armed; the stored value follows the in-memory
     * one.
     */
    public void decrementAppSessionCounter() {

        if (!prefs.getBoolean("spNeedToRemind", false))
            return;

        appSessionCount -= 1;
        if (prefs != null) {
            prefs.edit().putInt("spAppSessionCount", appSessionCount).apply();
        }
    }

    /**
     * Called from onApplicationPause; it counts only while spNeedToRemind is true, so sessions
     * before a "remind" answer are not counted.
     */
    public void incrementAppSessionCounter() {

        if (!prefs.getBoolean("spNeedToRemind", false))
            return;

        appSessionCount += 1;
        if (prefs != null) {
            prefs.edit().putInt("spAppSessionCount", appSessionCount).apply();
        }
    }

    /**
     * Increments count of downloaded files and calls method to check rating permission.
     */
    public void incrementDownloadCountAndCheck() {
        // Counts only while the first-time route is open (spNeedToShow, true when absent). The
        // count is checked before it is stored: with maxDownloadCount 7, the seventh call reaches
        // 7 and shows the start dialog.
        if (prefs == null) {
            return;
        }

        boolean requiredMet = prefs.getBoolean("spNeedToShow", true);
        if (!requiredMet)
            return;

        downloadCount += 1;
        showPopupIfDue();
        if (prefs != null) {
            prefs.edit().putInt("spDownloadCount", downloadCount).apply();
        }
    }

    /**
     * Tracks changes of download status of all 'main' documents.
     *
     * @param placesMain places object which resources should be checked
     */
    public void initMainDocsDownloadLogic(final PdfPlaces placesMain) {
        // Runs on a background thread. Under documentLock, it registers zipDirReceiver for the
        // download-queue event of every document in groups whose unique key is "main", compared
        // without regard to case. Exceptions end the scan quietly, and documents already
        // registered keep their registration.
        if (placesMain == null || prefs == null) {
            return;
        }

        final boolean requiredMet = prefs.getBoolean("spNeedToShow", true);
        if (!requiredMet)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (documentLock) {
                    try {
                        final ArchiveModel model = App.get().archive();
                        for (final PdfGroup groupIter : placesMain.getGroups()) {
                            final List<PdfDocumentArchived> documents =
                                    model.getDocumentsMerged(groupIter, groupIter.getDocuments(), true, null);
                            final PdfGroup group = groupIter;
                            final boolean isMainGroup =
                                    "main".equalsIgnoreCase(group.getProperties().getUniqueKey());
                            if (isMainGroup) {
                                PdfDocument doc;
                                for (final Iterator<PdfDocumentArchived> iterator = documents.iterator(); iterator.hasNext(); ) {
                                    doc = iterator.next();
                                    downloadedDocIds.add(doc.getId());
                                    final String eventName = doc.getEvQueueZipDirEvent();
                                    // The same receiver serves every document; the event name is
                                    // added to mainDocEventNames so the receiver accepts it.
                                    EV.register(eventName, zipDirReceiver);
                                    mainDocEventNames.add(eventName);
                                }
                            }
                        }
                    } catch (final Exception ex) {
                    }
                }
            }
        }).start();
    }

    /**
     * Unless blocked, counts one session and, if an article was read while the first-time route is
     * open, one online session, clearing the article flag so it counts once. A blocked pause
     * counts nothing and clears the block.
     */
    public void onApplicationPause(AppCompatActivity currentActivity) {
        if (!prefs.getBoolean("spBlockSessionCounter", false)) {
            incrementAppSessionCounter();

            // When the key is absent this read gives false, unlike the true default used in the
            // other spNeedToShow checks.
            final boolean app_rating_show = prefs.getBoolean("spNeedToShow", false);
            if (app_rating_show && onlineArticleWasRead) {
                if (prefs != null) {
                    onlineArticleWasRead = false;
                    prefs.edit().putBoolean("spOnlineArticleWasReadFlag", false).apply();
                }

                onlineSessionCount += 1;
                if (prefs != null) {
                    prefs.edit().putInt("spOnlineSessionCount", onlineSessionCount).apply();
                }
            }
        } else {
            prefs.edit().putBoolean("spBlockSessionCounter", false).apply();
        }
    }

    /**
     * Binds the activity and prefs, resets stored state once for old versions, reloads every
     * field, applies a pending counter correction, and runs showPopupIfDue unless rating is
     * disabled or no route is armed.
     */
    public void onApplicationResume(AppCompatActivity currentActivity) {
        activity = currentActivity;
        if (activity == null) {
            return;
        }

        fragmentManager = activity.getSupportFragmentManager();

        prefs = activity.getSharedPreferences("spPopRatingManager", AppCompatActivity.MODE_PRIVATE | AppCompatActivity.MODE_MULTI_PROCESS);
        if (prefs != null) {
            final int lastVersion = prefs.getInt("spAppVersion", -1);
            // reset all rating state once for each older stored app version
            if (lastVersion < 468) {
                // Example: a missing key reads -1, which is below 468, so the reset runs; the
                // marker is committed first, so the next resume reads 468 and skips the reset.
                prefs.edit().putInt("spAppVersion", 468).commit();
                if (prefs != null) {
                    final SharedPreferences.Editor editor = prefs.edit();

                    editor.putBoolean("spRatingDisabled", false);
                    editor.putBoolean("spNeedToShow", true);
                    editor.putBoolean("spNeedToRemindAfterSkip", false);
                    editor.putBoolean("spNeedToRemind", false);

                    editor.putInt("spDownloadCount", 0);
                    editor.putInt("spAppSessionCount", 0);
                    editor.putLong("spRemindDate", 0L);

                    editor.putInt("spOnlineSessionCount", 0);
                    editor.putLong("spOnlineStartDate", 0L);
                    editor.putBoolean("spOnlineArticleWasReadFlag", false);
                    editor.apply();
                }
            }
        }
        if (prefs != null) {
            // Reloads all in-memory state, so thresholds set through setters before prefs existed
            // are replaced by stored values or defaults here.
            feedbackMailAddress = prefs.getString("spFeedbackMailAddress", "");

            maxDownloadCount = prefs.getInt("spMaxDownloadCount", 7);
            downloadCount = prefs.getInt("spDownloadCount", 0);
            maxAppSessionCount = prefs.getInt("spMaxAppSessionCount", 7);
            appSessionCount = prefs.getInt("spAppSessionCount", 0);
            monthsToRemind = prefs.getInt("spMonthsToRemind", 4);
            remindDateMillis = prefs.getLong("spRemindDate", 0L);
            if (remindDateMillis > 0L) {
                remindDate = new Date(remindDateMillis);
            }

            onlineArticleWasRead = prefs.getBoolean("spOnlineArticleWasReadFlag", false);
            onlineDaysToShow = prefs.getInt("spOnlineDaysToShow", 7);
            onlineStartMillis = prefs.getLong("spOnlineStartDate", 0L);
            if (onlineStartMillis > 0L) {
                onlineStartDate = new Date(onlineStartMillis);
            }
            onlineMaxSessionCount = prefs.getInt("spOnlineMaxSessionCount", 7);
            onlineSessionCount = prefs.getInt("spOnlineSessionCount", 0);
        }

        // The flag is cleared before the decrement so the correction happens once; the decrement
        // has an effect only while the session route is armed.
        if (prefs.getBoolean("spCorrectSessionCounter", false)) {
            prefs.edit().putBoolean("spCorrectSessionCounter", false).apply();
            decrementAppSessionCounter();
        }

        final boolean isRatingDisabled = prefs.getBoolean("spRatingDisabled", false);
        // A disabled rating overrides everything; otherwise any armed route is enough, and a fresh
        // install qualifies through spNeedToShow's true default. The thresholds are checked in
        // showPopupIfDue.
        final boolean requirementsMet =
                isRatingDisabled
                        ? false
                        : (prefs != null
                                && (prefs.getBoolean("spNeedToShow", true)
                                        || prefs.getBoolean("spNeedToRemind", false)
                                        || prefs.getBoolean("spNeedToRemindAfterSkip", false)));

        if (requirementsMet) {
            showPopupIfDue();
        }
    }

    /**
     * Null or empty input is ignored; other text is parsed with Integer.parseInt, so non-numeric
     * input throws NumberFormatException to the caller. It is stored only when prefs is bound.
     */
    public void setAppMaxSessionsCount(String days) {

        if (days == null || days.isEmpty())
            return;

        maxAppSessionCount = Integer.parseInt(days);
        if (prefs != null)
            prefs.edit().putInt("spMaxAppSessionCount", maxAppSessionCount).apply();
    }

    /**
     * Marks that an online article was read in this session; onApplicationPause turns it into an
     * online session count.
     */
    public void setArticleFlag() {
        if (prefs == null) {
            return;
        }

        onlineArticleWasRead = true;
        if (prefs != null) {
            prefs.edit().putBoolean("spOnlineArticleWasReadFlag", true).apply();
        }
    }

    /**
     * Takes effect once: after a start date is stored, the next resume reloads it and the method
     * returns early. Example: "7" given on 1 March sets the start date to 8 March.
     */
    public void setDaysCountToShowOnline(String days) {

        if (days == null || days.isEmpty())
            return;

        if (onlineStartMillis != 0L)
            return;
        onlineDaysToShow = Integer.parseInt(days);
        if (prefs != null)
            prefs.edit().putInt("spOnlineDaysToShow", onlineDaysToShow).apply();

        if (prefs != null) {
            final Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, onlineDaysToShow);
            onlineStartDate = calendar.getTime();
            onlineStartMillis = calendar.getTime().getTime();
            prefs.edit().putLong("spOnlineStartDate", onlineStartMillis).apply();
        }
    }

    /**
     * Like the other feedback setters, null is ignored, but an empty string is kept; the value
     * lives only in memory.
     */
    public void setFeedbackAboStatus(String aboStatus) {

        if (aboStatus == null)
            return;
        this.aboStatus = aboStatus;
    }

    public void setFeedbackAndroidHardwareName(String androidHWName) {

        if (androidHWName == null)
            return;
        hardwareName = androidHWName;
    }

    public void setFeedbackAndroidOSVersion(String androidOSVersion) {

        if (androidOSVersion == null)
            return;
        androidOsVersion = androidOSVersion;
    }

    public void setFeedbackAppID(String appID) {

        if (appID == null)
            return;
        appId = appID;
    }

    public void setFeedbackAppName(String siteName) {

        if (siteName == null)
            return;

        appName = siteName;
    }

    public void setFeedbackAppVersion(String appVersion) {

        if (appVersion == null)
            return;
        this.appVersion = appVersion;
    }

    public void setFeedbackC1Id(String c1Number) {

        if (c1Number == null)
            return;
        c1Id = c1Number;
    }

    public void setFeedbackDeviceID(String deviceID) {

        if (deviceID == null)
            return;
        this.deviceId = deviceID;
    }

    /**
     * Unlike the other feedback setters, empty input is ignored too, and the address is persisted
     * when prefs is bound.
     */
    public void setFeedbackMailAddress(String mailAddress) {

        if (mailAddress == null || mailAddress.isEmpty())
            return;
        feedbackMailAddress = mailAddress;
        if (prefs == null) {
            return;
        }

        prefs.edit().putString("spFeedbackMailAddress", feedbackMailAddress).apply();
    }

    public void setFeedbackUserId(String userID) {

        if (userID == null)
            return;
        userId = userID;
    }

    public void setFeedbackUserMail(String email) {

        if (email == null) {
            return;
        }
        userMail = email;
    }

    /**
     * Parsed like setAppMaxSessionsCount; this is the download threshold for the first-time route.
     */
    public void setMaxDownloadCount(final String days) {
        if (days == null || days.isEmpty()) {
            return;
        }
        maxDownloadCount = Integer.parseInt(days);
        if (prefs != null)
            prefs.edit().putInt("spMaxDownloadCount", maxDownloadCount).apply();
    }

    /**
     * Months added to the current date when the user answers "no" in either dialog.
     */
    public void setMonthsCountToRemind(String days) {
        if (days == null || days.isEmpty()) {
            return;
        }

        monthsToRemind = Integer.parseInt(days);
        if (prefs != null) {
            prefs.edit().putInt("spMonthsToRemind", monthsToRemind).apply();
        }
    }

    /**
     * Threshold for showOnlineRatingDialogIfNecessary, which fires one session before reaching it.
     */
    public void setOnlineSessionMaxCount(String days) {
        if (days == null || days.isEmpty()) {
            return;
        }

        onlineMaxSessionCount = Integer.parseInt(days);
        if (prefs != null) {
            prefs.edit().putInt("spOnlineMaxSessionCount", onlineMaxSessionCount).apply();
        }
    }

    /**
     * Posts the cancel dialog to the UI thread; dialogShowing is set at once, before the dialog is
     * actually shown.
     */
    public void showCancelPopup(AppCompatActivity currentActivity) {
        if (currentActivity == null) {
            return;
        }

        activity = currentActivity;
        fragmentManager = activity.getSupportFragmentManager();
        if (activity != null && fragmentManager != null) {
            activity.runOnUiThread(new RatingDialogRunnable(this));
            dialogShowing = true;
        }
    }

    /**
     * Needs both the start date passed and enough online sessions. Example: with
     * onlineMaxSessionCount 7, six sessions are enough because the check is against 7 - 1. Without
     * a stored start date it never fires.
     */
    public void showOnlineRatingDialogIfNecessary() {
        final boolean required = prefs.getBoolean("spNeedToShow", true);
        if (!required) {
            return;
        }

        boolean dateHit = false;
        if (onlineStartDate != null) {
            final Date now = new Date();
            dateHit = onlineStartDate.before(now);
        }

        boolean countHit = false;
        countHit = onlineSessionCount >= onlineMaxSessionCount - 1;

        if (dateHit && countHit) {
            showStartDialog();
        }
    }

    /**
     * Manual entry that shows the rating dialog directly, without thresholds or the dialogShowing
     * check.
     */
    public void showRatingPopup(AppCompatActivity currentActivity) {
        if (currentActivity == null) {
            return;
        }

        activity = currentActivity;
        fragmentManager = activity.getSupportFragmentManager();
        showRatingDialog();
    }

    /**
     * Manual entry for the start dialog, again without thresholds or the dialogShowing check.
     */
    public void showStartPopup(AppCompatActivity currentActivity) {
        if (currentActivity == null) {
            return;
        }

        activity = currentActivity;
        fragmentManager = activity.getSupportFragmentManager();
        showStartDialog();
    }

    /**
     * Tries the market: scheme first and falls back to the Play Store web page when no app handles
     * it. The flags open the listing as its own task without history, and other failures are
     * swallowed.
     */
    private void openStoreListing() {
        try {
            try {
                final Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    activity.startActivity(goToMarket);
                } catch (final ActivityNotFoundException ex) {
                    activity.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            } catch (final Exception e) {
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Checks the three routes in order and shows the start dialog for the first one whose flag and
     * threshold both hold. Example: with spNeedToShow true but downloads 3 of 7, it falls through
     * to the remind routes. The date route stays false while remindDate is null.
     */
    private void showPopupIfDue() {
        if (dialogShowing) {
            return;
        }

        boolean requirementsMet;

        requirementsMet = prefs.getBoolean("spNeedToShow", true);
        if (requirementsMet) {
            requirementsMet = downloadCount >= maxDownloadCount;
            if (requirementsMet) {
                showStartDialog();
                return;
            }
        }

        requirementsMet = prefs.getBoolean("spNeedToRemind", false);
        if (requirementsMet) {
            requirementsMet = appSessionCount >= maxAppSessionCount;
            if (requirementsMet) {
                showStartDialog();
                return;
            }
        }

        requirementsMet = prefs.getBoolean("spNeedToRemindAfterSkip", false);
        if (requirementsMet) {
            requirementsMet = false;
            if (remindDate != null) {
                final Date now = new Date();
                requirementsMet = remindDate.before(now);
            }
            if (requirementsMet) {
                showStartDialog();
                return;
            }
        }
    }

    /**
     * Builds a three-button dialog on the UI thread, answered by ratingListener; it is marked not
     * cancelable, and dialogShowing is set on the calling thread right after posting.
     */
    private void showRatingDialog() {
        if (activity != null && fragmentManager != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    final Resources resources = activity.getResources();
                    final Dialogs.GenericAlertDialog newDialog = Dialogs.GenericAlertDialog.getInstance(TSPPopupRatingManager.this.ratingListener);
                    newDialog.setTitle(resources.getString(R.string.ratingDialog2Title));
                    newDialog.setMessage(resources.getString(R.string.ratingDialog2Msg));
                    newDialog.setPositiveBtnName(resources.getString(R.string.ratingDialogRateBtnLabel));
                    newDialog.setNeutralBtnName(resources.getString(R.string.ratingDialogRemindBtnLabel));
                    newDialog.setNegativeBtnName(resources.getString(R.string.ratingDialogNoBtnLabel));
                    newDialog.setIsCancelable(false);
                    newDialog.show(fragmentManager, "ratingDialog");
                }
            });
            dialogShowing = true;
        }
    }

    /**
     * Two-button question answered by ratingStartListener; the title string is used as the
     * message, and the dialog is marked not cancelable.
     */
    private void showStartDialog() {
        if (activity != null && fragmentManager != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    final Resources resources = activity.getResources();
                    final Dialogs.GenericAlertDialog newDialog = Dialogs.GenericAlertDialog.getInstance(TSPPopupRatingManager.this.ratingStartListener);
                    newDialog.setMessage(resources.getString(R.string.ratingDialog1Title));
                    newDialog.setPositiveBtnName(resources.getString(R.string.ratingDialogYes));
                    newDialog.setNegativeBtnName(resources.getString(R.string.ratingDialogNO));
                    newDialog.setIsCancelable(false);
                    newDialog.show(fragmentManager, "startDialog");
                }
            });
            dialogShowing = true;
        }
    }

    /**
     * Fills the body template with the feedback fields and a trailing empty string, turns the HTML
     * into plain text, and opens a mailto: intent addressed to feedbackMailAddress. It needs a
     * bound activity and throws if no app accepts the intent, so its callers catch exceptions.
     */
    private void sendFeedbackMail() {
        final Resources resources = activity.getResources();
        final Object[] args =
                new Object[] {
                    appVersion,
                    androidOsVersion,
                    hardwareName,
                    deviceId,
                    appName,
                    appId,
                    aboStatus,
                    c1Id,
                    userMail,
                    userId,
                    ""
                };
        final String emailContent = String.format(resources.getString(R.string.feedbackMailBodyTemplate), args);
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {feedbackMailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getText(R.string.feedbackMailSubject));
        intent.putExtra(
                Intent.EXTRA_TEXT,
                Html.fromHtml(emailContent).toString());

        activity.startActivity(intent);
    }

    /**
     * A null dialog is tolerated, so callers need no check of their own.
     */
    private void dismissDialog(final DialogInterface dialog) {
        if (dialog == null)
            return;

        dialog.dismiss();
    }

    /**
     * Counts finished downloads of main documents, each event only once.
     */
    private final EvReceiver zipDirReceiver =
            new EvReceiver() {
                // Ignores events already counted or not registered for a main document, and
                // returns true in every case.
                @Override
                public boolean uiEvent(final String eventName, final Object data) {
                    if (handledEventNames.contains(eventName)) return true;
                    if (!mainDocEventNames.contains(eventName)) return true;
                    ZipDir zipDir = (ZipDir) data;
                    // Only the running and queued statuses count a download. A null payload is
                    // ignored.
                    if (zipDir != null
                            && (zipDir.getStatus() == ZipDir.STATUS_RUNNING
                                    || zipDir.getStatus() == ZipDir.STATUS_QUEUED)) {
                        // Recorded before counting, so a later status event for the same document,
                        // such as queued followed by running, adds nothing.
                        handledEventNames.add(eventName);
                        incrementDownloadCountAndCheck();
                    }
                    return true;
                }
            };

    /**
     * Serializes the background scans in initMainDocsDownloadLogic, so overlapping calls register
     * documents one scan at a time.
     */
    private final Object documentLock = new Object();
}

/**
 * Builds the cancel dialog from the manager's package-private activity, fragmentManager and
 * cancelListener; showCancelPopup sets both fields before posting it, and run must happen on the
 * UI thread.
 */
@SuppressWarnings("all")
class RatingDialogRunnable implements Runnable {
    final TSPPopupRatingManager obj;

    RatingDialogRunnable(TSPPopupRatingManager manager) {
        obj = manager;
    }

    public void run() {
        final Resources resources = obj.activity.getResources();
        final Dialogs.GenericAlertDialog newDialog = Dialogs.GenericAlertDialog.getInstance(obj.cancelListener);
        newDialog.setTitle(resources.getString(R.string.cancelRatingDialogTitle));
        newDialog.setMessage(resources.getString(R.string.cancelRatingDialogMsg));
        newDialog.setPositiveBtnName(resources.getString(R.string.cancelRatingDialogConfirmBtnLabel));
        newDialog.setNeutralBtnName(resources.getString(R.string.cancelRatingDialogCancelBtnLabel));
        newDialog.setNegativeBtnName(resources.getString(R.string.cancelRatingDialogNoBtnLabel));
        newDialog.setIsCancelable(false);
        newDialog.show(obj.fragmentManager, "ratingDialog");
    }
}
