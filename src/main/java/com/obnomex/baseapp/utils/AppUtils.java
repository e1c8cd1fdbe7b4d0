/*
 * Static helpers used across the app: comparing two lists of archived PDF documents, counting
 * fully downloaded documents, choosing the feedback address from the main configuration, sizing
 * grid columns from the screen width, hiding the keyboard, opening the store page, sending text
 * through the system share sheet and mapping month numbers to label resources. The private
 * constructor blocks instances. The state-reading methods go through the App.get() and
 * Settings.get() singletons. The store and sharing methods catch exceptions, so a missing target
 * activity does not crash the caller.
 */
package com.obnomex.baseapp.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.model.WebShare;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.util.download.zip.ZipDir;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    public static final String TAG = "AppUtils";

    /**
     * Formats with the device's default locale.
     */
    public static final SimpleDateFormat BOOKMARK_SDF = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Fixed to German, so the full weekday name from EEEE is German whatever the device language
     * is.
     */
    public static final SimpleDateFormat PDF_BURGER_DATE_SDF = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);


    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------
    private AppUtils() {
    }

    //-------------------------------------------------------------------------
    // Public helpers
    //-------------------------------------------------------------------------
    public static synchronized boolean areDocListsEqual(List<PdfDocumentArchived> list1, List<PdfDocumentArchived> list2) {

        // The comparison ignores order: each list1 entry is searched across all of list2 for the
        // same id and the same getPdfUpdate() time, and the lists are equal only when every list1
        // entry finds a partner. Example: list1 [id 1 t=5, id 2 t=7] and list2 [id 2 t=7, id 1
        // t=5] give checkId 2, which equals size 2, so the result is true.
        boolean result = false;

        // Counts list1 entries that find a partner in list2, each entry adding at most one.
        int checkId = 0;

        try {

            // Null lists or lists of different sizes return false at once, with no loop.
            if (list1 != null && list2 != null && list1.size() == list2.size()) {

                for (PdfDocumentArchived dc1 : list1) {

                    for (PdfDocumentArchived dc2 : list2) {

                        // A null entry never matches, so a null in list1 keeps checkId below the
                        // size and the result is false.
                        if (dc1 != null && dc2 != null && dc1.getId() == dc2.getId()) { // compare by ids

                            // The same id with a different update time does not count, so a
                            // changed document makes the lists differ. A null getPdfUpdate()
                            // throws here, and the catch turns that into false.
                            if (dc1.getPdfUpdate().getTime() == dc2.getPdfUpdate().getTime()) {
                                checkId++;
                                // Stopping at the first partner keeps each list1 entry from adding
                                // more than one.
                                break;
                            }
                        }
                    }
                }

                if (list1.size() == checkId) {
                    result = true;
                }
            }


        } catch (Exception exp) {

            result = false;
        }

        return result;
    }

    /**
     * Returns the web store page for this package; a null context gives an empty string instead of
     * throwing.
     */
    public static String getAppRatingUrl(final Context cntxt) {

        if (cntxt == null)
            return "";

        return "http://play.google.com/store/apps/details?id=" + cntxt.getPackageName();
    }

    /***
     *
     * @return total number of cached pdfMedia
     */
    public static int getDownloadedPdfCount() {

        int total = 0;

        try {

            //to get saved pdf state info
            List<PdfDocumentArchived> docs = App.get().archive().getDocumentsMerged(
                    App.get().getState().getPdfPlaces().getAllDocs(), true, null);

            // The list merges the archived documents with every document in the state's PDF
            // places, and only those whose ZipDir is STATUS_READY are counted. An exception
            // returns the count reached so far, which is 0 if it happens before the loop.
            if (docs != null && docs.size() > 0) {

                for (PdfDocumentArchived p : docs) {

                    // A document without a ZipDir is skipped and not counted.
                    ZipDir zd = App.get().getZipDirForDoc(p);

                    // status 3 marks a completely downloaded document
                    if (zd != null && zd.getStatus() == ZipDir.STATUS_READY)
                        total += 1;
                }
            }

        } catch (Exception e) {
        }

        return total;
    }

    public static String getFeedbackMail() {

        // The address falls back in three steps: the entry for the current country code, then the
        // entry for Settings.DEFAULT_COUNTRY_CODE, then the app's default address. A missing state
        // or main JSON returns an empty string.
        if (App.get().getState() == null)
            return "";

        MainJSON mainJSON = App.get().getState().getMainJSON();

        if (mainJSON == null) {

            return "";

        }

        String val = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());

        if (val == null) {

            val = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
        }

        // An empty string for the country is not null, so it skips the default-country lookup but
        // still lands on the app default here.
        if (val == null || val.length() == 0) {

            val = App.get().getDefaultFeedbackEmail();

        }

        return val;

    }

    /***
     * @param colums  Sets the number of columns that should be displayed in the grid.
     * @param padding
     * @return width of grid per column
     */
    public static int getSpaceForGridColumn(Context context, int colums, int padding) {
        //get the screen width
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a screen width of 1080 with 3 columns and padding 16 gives 1080 - 48 = 1032,
        // and 1032 / 4 = 258 per column.
        int width = size.x;

        //substract the padding from the width
        width -= ((colums) * padding);

        //Make sure we don't have a negative width
        if (width <= 0) return 0;

        //Divide the remaining width by the number of columns plus one
        width = width / (colums + 1);

        return width;
    }

    //-------------------------------------------------------------------------
    // Utils
    //-------------------------------------------------------------------------

    public static void hideKeyboard(final Context context, final View view) {

        // Uses the view's window token, so it closes the keyboard tied to that view's window;
        // flags 0 put no limit on hiding.
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    public static void launchRateTheApp(final Context context) {

        try {
            //check whether google playstore is installed or not
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
            // MULTIPLE_TASK opens it as a separate task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            try {
                // If no app handles the market scheme, the same page opens through the web URL; a
                // failure of that fallback is swallowed by the outer catch.
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }
        } catch (Exception e) {
        }

    }

    public static void shareContent(final Context cntxt, final String linkTitle, final String linkContent) {

        if (cntxt == null)
            return;

        try {

            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            intent.putExtra(Intent.EXTRA_SUBJECT, linkTitle);
            intent.putExtra(Intent.EXTRA_TEXT, linkContent);
            intent.setType("text/plain");

            // Opens a chooser with an empty title; if nothing can start it, the exception is
            // swallowed and nothing happens.
            cntxt.startActivity(Intent.createChooser(intent, ""));

        } catch (Exception e) {
            // no activity
        }

    }


    /***
     * Shares online share content via intent.
     *
     * @param cntxt
     * @param webShare
     */
    public static void shareOnlineContent(final Context cntxt, final WebShare webShare) {

        // Works like shareContent but takes the subject and text from the WebShare's title and
        // URL; a null share or context does nothing.
        if (webShare == null || cntxt == null)
            return;

        try {

            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            intent.putExtra(Intent.EXTRA_SUBJECT, webShare.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, webShare.getUrl());
            intent.setType("text/plain");

            cntxt.startActivity(Intent.createChooser(intent, ""));

        } catch (Exception e) {
            // no activity
        }

    }

    /**
     * Maps a zero-based month, 0 for January through 11 for December as in java.util.Calendar, to
     * its label string resource; any other value returns 0, which is not a valid resource id.
     */
    public static int getMonthLabelRes(final int month) {

        int resId = 0;

        switch (month) {
            case 0: {
                resId = R.string.calendar_january_label;
                break;
            }
            case 1: {
                resId = R.string.calendar_february_label;
                break;
            }
            case 2: {
                resId = R.string.calendar_march_label;
                break;
            }
            case 3: {
                resId = R.string.calendar_april_label;
                break;
            }
            case 4: {
                resId = R.string.calendar_may_label;
                break;
            }
            case 5: {
                resId = R.string.calendar_june_label;
                break;
            }
            case 6: {
                resId = R.string.calendar_july_label;
                break;
            }
            case 7: {
                resId = R.string.calendar_august_label;
                break;
            }
            case 8: {
                resId = R.string.calendar_september_label;
                break;
            }
            case 9: {
                resId = R.string.calendar_october_label;
                break;
            }
            case 10: {
                resId = R.string.calendar_november_label;
                break;
            }
            case 11: {
                resId = R.string.calendar_december_label;
                break;
            }
        }

        return resId;
    }

}
