/*
 * Builds a shareable web-reader link for a PDF article and opens the share sheet for it.
 * generateShareWebReaderArticleUrl starts an ArticleTokenTask, which shows an optional progress
 * view and fetches a token on a background thread. The task then passes the resulting article URL,
 * or null on any failure, to the listener on the main thread. shareArticle formats the mail and
 * Twitter texts from the article title and URL and chooses one of two chooser layouts by Android
 * version; Twitter gets its own text and Facebook only the bare URL.
 */
package com.obnomex.baseapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.obnomex.baseapp.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ShareArticleUtils {

    public static final String TAG = "ShareArticleUtils";

    /**
     * A raw AsyncTask: parameters arrive as Object[] and the result leaves as Object. The String
     * casts below rely on the caller passing a String[] and on the task returning a String or
     * null.
     */
    static class ArticleTokenTask extends AsyncTask {

        ShareArticleTokenGeneratorListener listener;

        private final String baseUrl;
        /**
         * Set after construction and before execute; null means no progress indicator.
         */
        @Nullable
        View progressView;

        public ArticleTokenTask(final String baseUrl, final ShareArticleTokenGeneratorListener listener) {

            this.baseUrl = baseUrl;
            this.listener = listener;

        }

        @Override
        protected void onPreExecute() {

            if (progressView != null)
                progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // The cast works because generateShareWebReaderArticleUrl passes a String[] as the
            // varargs array itself; index 0 is the pdf id and index 1 is the article id.
            final String[] params = (String[]) objects;

            final String id = params[0];

            final String articleId = params[1];

            // Example: baseUrl B with id 42 and article a7 gives
            // B/api/article/generate-token/42/a7.json.
            final String url = String.format(baseUrl + "/api/article/generate-token/%s/%s.json", id, articleId);

            String articleUrl = null;

            try {

                final OkHttpClient client = ShareArticleUtils.getHttpClient();

                final Request req = new Request.Builder()
                        .url(url)
                        .build();

                // Runs on the background thread while the Firebase wrapper records the call's
                // network metrics. A network error, a non-JSON body or a missing token key lands
                // in the catch and leaves articleUrl null.
                final Response resp = FirebasePerfOkHttpClient.execute(client.newCall(req));
                final JSONObject jsonObject = new JSONObject(resp.body().string());
                final String stringToken = jsonObject.getString("token");
                articleUrl = String.format(baseUrl + "/article/%s", stringToken);

            } catch (Exception e) {
            }

            return articleUrl;
        }

        @Override
        protected void onPostExecute(Object o) {

            // Runs on the main thread; articleUrl is null whenever the request or the parsing
            // failed, so listeners must handle null.
            final String articleUrl = (String) o;

            if (progressView != null)
                progressView.setVisibility(View.GONE);

            if (listener != null)
                listener.onArticleUrlIsReady(articleUrl);
        }
    }

    /**
     * Receives the finished share URL on the main thread, or null if it could not be built.
     */
    public interface ShareArticleTokenGeneratorListener {

        public void onArticleUrlIsReady(final String articleUrl);
    }

    public static void generateShareWebReaderArticleUrl(final String baseUrl,
                                                        final int pdfId,
                                                        final String articleId,
                                                        final View progressView,
                                                        final ShareArticleTokenGeneratorListener listener) {

        try {

            final ArticleTokenTask task = new ArticleTokenTask(baseUrl, listener);
            task.progressView = progressView;

            // If the task fails to start, the error is swallowed and the listener is never called.
            task.execute(new String[]{String.valueOf(pdfId), articleId});

        } catch (Exception e) {
        }

    }

    public static OkHttpClient getHttpClient() {

        // The client ArticleTokenTask uses for the token request.
        return App.get().p4pHttp().getBaseHttpClient();
    }

    //-------------------------------------------------------------------------
    // Helpers
    //-------------------------------------------------------------------------
    protected static String getShareBodyWithArticleUrl(final Activity act, final PdfMedia.PdfArticleJson pdfArticleJson, final String articleUrl) {

        // Uses the article's title content, or an empty title when the JSON or its content is
        // missing; the title and the URL are passed as format arguments to the mail template.
        final String title = pdfArticleJson != null && pdfArticleJson.getContent() != null ? pdfArticleJson.getContent("title") : "";
        return act.getString(R.string.pdf_article_share_mail_template, title, articleUrl);
    }

    /**
     * Same as the mail variant except for the template, which is the Twitter one.
     */
    protected static String getTwitterShareBodyWithArticleUrl(final Activity act, final PdfMedia.PdfArticleJson pdfArticleJson, final String articleUrl) {

        final String title = pdfArticleJson != null && pdfArticleJson.getContent() != null ? pdfArticleJson.getContent("title") : "";
        return act.getString(R.string.pdf_article_twitter_share_mail_template, title, articleUrl);
    }

    public static void shareArticle(final Activity act, final PdfMedia.PdfArticleJson pdfArticleJson, final String articleUrl) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { // if API is Android 10 or higher
            shareArticleMinApi10(act, pdfArticleJson, articleUrl);

        } else { // if API is below 10
            shareArticleMinApiLowerThan10(act, pdfArticleJson, articleUrl);
        }

    }

    /**
     * The generic text intent is the chooser's target. Twitter and Facebook get their own
     * package-bound intents as EXTRA_INITIAL_INTENTS, so those apps appear with their own text.
     * Other apps found by the query are not added separately.
     */
    public static void shareArticleMinApi10(final Activity act, final PdfMedia.PdfArticleJson pdfArticleJson, final String articleUrl) {

        final String shareBody = getShareBodyWithArticleUrl(act, pdfArticleJson, articleUrl);
        final String twitterShareBody = getTwitterShareBodyWithArticleUrl(act, pdfArticleJson, articleUrl);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        if (shareBody != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        }

        final String shareSubject = act.getString(R.string.pdf_article_share_subject);

        if (shareSubject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        }

        // add FB and Twitter items to Share Intent
        final List<Intent> otherShareIntentList = new ArrayList<>();

        // Lists every activity that accepts a plain-text send; here it only serves to find out
        // whether Twitter or Facebook is installed.
        final List<ResolveInfo> resolveInfoList = act.getPackageManager().queryIntentActivities(shareIntent, 0);

        if (!resolveInfoList.isEmpty()) {

            for (final ResolveInfo resolveInfo : resolveInfoList) {

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(resolveInfo.activityInfo.packageName);

                if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.twitter.android")) {
                    intent.putExtra(Intent.EXTRA_TEXT, twitterShareBody);
                    otherShareIntentList.add(intent);

                } else if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana")) {
                    intent.putExtra(Intent.EXTRA_TEXT, articleUrl); // FB should be only article url
                    otherShareIntentList.add(intent);

                }

            }

        }

        final Intent chooser = Intent.createChooser(shareIntent, null);
        // An empty list gives an empty array, which leaves only the generic target.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherShareIntentList.toArray(new Parcelable[]{}));

        act.startActivity(chooser);

    }

    /**
     * Below Android 10, every app found by the query gets its own package-bound intent: Twitter
     * gets its text, Facebook only the URL, and all others the subject plus the mail body. The
     * first of these becomes the chooser target and the rest become initial intents.
     */
    public static void shareArticleMinApiLowerThan10(final Activity act,
                                                     final PdfMedia.PdfArticleJson pdfArticleJson, final String articleUrl) {

        final String shareBody = getShareBodyWithArticleUrl(act, pdfArticleJson, articleUrl);
        final String twitterShareBody = getTwitterShareBodyWithArticleUrl(act, pdfArticleJson, articleUrl);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        if (shareBody != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        }

        final String shareSubject = act.getString(R.string.pdf_article_share_subject);

        if (shareSubject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        }

        // add FB and Twitter items to Share Intent
        final List<Intent> otherShareIntentList = new ArrayList<>();

        final List<ResolveInfo> resolveInfoList = act.getPackageManager().queryIntentActivities(shareIntent, 0);

        if (!resolveInfoList.isEmpty()) {

            for (final ResolveInfo resolveInfo : resolveInfoList) {

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(resolveInfo.activityInfo.packageName);

                if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.twitter.android")) {
                    intent.putExtra(Intent.EXTRA_TEXT, twitterShareBody);

                } else if (resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana")) {
                    intent.putExtra(Intent.EXTRA_TEXT, articleUrl); // FB should be only article url

                } else {
                    intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                }

                otherShareIntentList.add(intent);

            }

        }

        // Needs at least one resolved activity, since remove(0) throws IndexOutOfBoundsException
        // on an empty list and nothing here catches it.
        final Intent chooser = Intent.createChooser(otherShareIntentList.remove(0), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherShareIntentList.toArray(new Parcelable[]{}));

        act.startActivity(chooser);

    }


}
