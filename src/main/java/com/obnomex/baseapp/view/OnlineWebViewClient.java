/*
 * Drives the app's web view for the news site. Each link click is either reloaded in place with
 * app headers or posted as an event on the EV bus for other screens to handle. On every page start
 * and finish it injects login state, session tokens, app version and advertising id into the page
 * as a window.obnoMex.SSOUser object. It also sets session cookies and pushes the saved bookmark
 * ids to the page's setAppBookmarkIds function. Most callbacks first ask checkIfInternalLink
 * whether a URL belongs to the site. For the section that matches the last selected online tab,
 * page starts also post an AV layout mode event.
 */
package com.obnomex.baseapp.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.baseapp.Config;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.c1sdk.C1;
import com.obnomex.baseapp.cmp.ConsentManager;
import com.obnomex.baseapp.events.EventInAppWebViewRequest;
import com.obnomex.baseapp.events.EventOnlineAVMode;
import com.obnomex.baseapp.events.EventOnlineCustomSchemeRequest;
import com.obnomex.baseapp.events.EventOnlineError;
import com.obnomex.baseapp.events.EventOnlineOutbrainRequest;
import com.obnomex.baseapp.logic.SSOManager;
import com.obnomex.baseapp.logic.TSPPopupRatingManager;
import com.obnomex.baseapp.logic.WebBookmarksManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.C;
import com.sourcepoint.gdpr_cmplibrary.WebViewUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OnlineWebViewClient extends WebViewClient {

    public static final String TAG = OnlineWebViewClient.class.getSimpleName();
    public static final String C1_SYNCHRONIZATION_OBJECT_STATE_LOGIN = "logged-in";
    public static final String C1_SYNCHRONIZATION_OBJECT_STATE_LOGOUT = "logged-out";
    public static final String APP_VERSION_PREFIX = "ANDROID_";
    /**
     * Headers sent with every in-place load from shouldOverrideUrlLoading; the static block below
     * fills them once, and all instances share them.
     */
    public static final Map<String, String> ONLINE_HEADERS = new HashMap<>();
    /**
     * Format string for setC1SynchronizationObject; arguments 1 to 6 are login state, service id,
     * global session token, service session token, app version and advertising id, each placed
     * inside single quotes.
     */
    public static final String C1_SYNCHRONIZATION_OBJECT = "javascript: window.obnoMex = window.obnoMex || {}; window.obnoMex.SSOUser = { state: '%1$s'" +
            ", service_id: '%2$s', global_session_id: '%3$s', service_session_id: '%4$s', app_version: '%5$s', app_adv_id: '%6$s' };";

    public static  final String ERR_FAILED ="net::ERR_FAILED";
    public static  final String ERR_INTERNET_DISCONNECTED = "net::ERR_INTERNET_DISCONNECTED";

    /**
     * Hosts treated as the site's own; checkIfInternalLink also accepts any subdomain of them, so
     * a.m.newsportal.example matches too.
     */
    private static final String[] INTERNAL_HOSTS = {
            "m.newsportal.example",
            "m.regionalnews.example",
            "plus-staging.newsportal.example",
            "plus.newsportal.example",
            "www.newsportal.example",
            "checkpoint.newsportal.example",
            "interaktiv.newsportal.example",
            "checkpoint-staging.newsportal.example",
            "interaktiv-staging.newsportal.example"
    };

    static {
        ONLINE_HEADERS.put("X-HCF-Context","app");
        ONLINE_HEADERS.put("X-TSP-Context","app");
        try{
            // If reading the http.agent property throws, the fixed mobile Chrome string below is
            // stored instead.
            ONLINE_HEADERS.put("User-Agent",System.getProperty("http.agent"));
        }catch (Exception e){
            ONLINE_HEADERS.put("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Mobile Safari/537.36");
        }
    }

    /**
     * Section this client serves, set through setSectionType; while it is null, onPageStarted
     * posts no AV mode event.
     */
    protected SECTION_TYPES mSectionType = null;
    /**
     * Last URL whose page start passed the internal-link check; external pages never overwrite it.
     */
    protected String mLastLoadedUrl = "";

    public String getLastLoadedUrl() {
        return mLastLoadedUrl;
    }

    public OnlineWebViewClient() {
        super();
    }

    /**
     * Always returns true, so the WebView never follows a link by itself. Routes are tried in
     * order: internal hosts are reloaded here with ONLINE_HEADERS, PDF or non-https URLs become a
     * custom scheme request, URLs mentioning outbrain become an Outbrain request, and anything
     * else an in-app web view request. Because checkIfInternalLink already accepts hosts
     * containing outbrain, the Outbrain branch only catches that text outside the host.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (checkIfInternalLink(url)) {
            if(url.startsWith("https://www.newsportal.example"))
                url = url.replace("https://www.newsportal.example","https://m.newsportal.example");
            view.loadUrl(url, ONLINE_HEADERS);
        } else if (checkIfPdfFile(url) || checkIfNotHttplLink(url)) {
            EV.post(EventOnlineCustomSchemeRequest.EV_NAME, new EventOnlineCustomSchemeRequest(url));
        } else if (checkIfOutbrainUrl(url)) {
            EV.post(EventOnlineOutbrainRequest.EV_NAME, new EventOnlineOutbrainRequest(url));
        }  else {
            EV.post("evInAppWebViewRequest", new EventInAppWebViewRequest(url));
        }
        return true;
    }

    /**
     * A failed PDF URL is passed on as a custom scheme request and a lost connection is reported
     * as EventOnlineError; every other error is ignored, and any exception while reading the
     * request or error is swallowed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        try {
            final String url = request.getUrl().toString();
            if (checkIfPdfFile(url)) {
                EV.post(EventOnlineCustomSchemeRequest.EV_NAME, new EventOnlineCustomSchemeRequest(url));
            } else if (ERR_INTERNET_DISCONNECTED.equalsIgnoreCase(error.getDescription().toString())) {
                EV.post(EventOnlineError.EVENT_NAME, new EventOnlineError(error.getDescription().toString(), error.getErrorCode(), request.getUrl().toString()));
            }
        } catch (Exception e) { }
    }

    /**
     * The consent auth id, the SSOUser object and the cookies are set for every page, internal or
     * not; the steps after the internal-link check run only for the site's own URLs.
     */
    @Override
    public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
        WebViewUtils.setAuthId(ConsentManager.get().getAuthId(), view);
        setC1SynchronizationObject(view);

        try {
            // Cookies are set on the whole .newsportal.example domain: creid carries the C1
            // tracking id, and for a logged-in user cresid gets the global session (skipped when
            // empty) and cresid_tsp-web the service session id. Any failure here is swallowed and
            // the page load goes on.
            CookieManager.getInstance().setCookie(".newsportal.example","creid="+ C1.get().getTrackingId());
            if (SSOManager.INSTANCE.isUserLogged()) {
                String globalSessionId = SSOManager.INSTANCE.getC1GlobalSession();
                if (!globalSessionId.isEmpty())
                    CookieManager.getInstance().setCookie(".newsportal.example","cresid="+globalSessionId);
                CookieManager.getInstance().setCookie(".newsportal.example","cresid_tsp-web="+SSOManager.INSTANCE.getSSO().getServiceSessionId());
            }
        } catch (Exception e) { }

        if (!checkIfInternalLink(url)) return;
        if (url == null) return;

        mLastLoadedUrl = url;

        // Bookmark ids are pushed one second after the start, on the view's own message queue, and
        // again from onPageFinished.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshBookmarksState(view);
            }
        }, 1000);

        if (mSectionType != null && mSectionType == MainActivity.getLastSelectedOnlineTab()) {
            boolean isAvAlwaysOnTop = false;
            boolean noNeedToItsFullWidth = false;
            if (url.contains(".html")) isAvAlwaysOnTop = true;
            if (url.equalsIgnoreCase("https://interaktiv.newsportal.example/")) {
                // the interactive start page keeps the mode derived above
            } else if (url.contains("checkpoint.newsportal.example") ||
                        url.contains("interaktiv.newsportal.example") ||
                            url.contains("checkpoint-staging.newsportal.example") ||
                        url.contains("interaktiv-staging.newsportal.example")) {
                isAvAlwaysOnTop = true;
                noNeedToItsFullWidth = true;
            }
            EV.post(EventOnlineAVMode.EV_NAME,new EventOnlineAVMode(isAvAlwaysOnTop, noNeedToItsFullWidth));
            // An always-on-top result sets the article flag on TSPPopupRatingManager.
            if (isAvAlwaysOnTop)
                TSPPopupRatingManager.INSTANCE.setArticleFlag();
        }
    }

    /**
     * Re-injects the SSOUser object on every page, then refreshes bookmark ids only for internal
     * pages.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        setC1SynchronizationObject(view);
        if (!checkIfInternalLink(url)) return;
        refreshBookmarksState(view);
    }

    /**
     * Uses the same routing as the String overload above, with the URL taken from the request; it
     * also always returns true.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        if (checkIfInternalLink(url)) {
            if(url.startsWith("https://www.newsportal.example"))
                url = url.replace("https://www.newsportal.example","https://m.newsportal.example");
            view.loadUrl(url, ONLINE_HEADERS);
        } else if (checkIfPdfFile(url) || checkIfNotHttplLink(url)) {
            EV.post(EventOnlineCustomSchemeRequest.EV_NAME, new EventOnlineCustomSchemeRequest(url));
        } else if (checkIfOutbrainUrl(url)){
            EV.post(EventOnlineOutbrainRequest.EV_NAME, new EventOnlineOutbrainRequest(url));
        } else {
            EV.post("evInAppWebViewRequest", new EventInAppWebViewRequest(url));
        }
        return true;
    }

    /**
     * Handles PDFs and lost connections like the request-based callback above; here the super call
     * also sits inside the try.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (checkIfPdfFile(failingUrl)) {
                EV.post(EventOnlineCustomSchemeRequest.EV_NAME, new EventOnlineCustomSchemeRequest(failingUrl));
            } else if (ERR_INTERNET_DISCONNECTED.equalsIgnoreCase(description)) {
                EV.post(EventOnlineError.EVENT_NAME, new EventOnlineError(description, errorCode, failingUrl));
            }
        } catch (Exception e) { }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }


    /**
     * Answers HTTP auth only for the two staging hosts, compared case-insensitively, with fixed
     * credentials; the challenge from any other host is cancelled.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if ("checkpoint-staging.newsportal.example".equalsIgnoreCase(host)) {
            handler.proceed("CHECKPOINT_STAGING_USER","CHECKPOINT_STAGING_PASSWORD");
        } else if ("interaktiv-staging.newsportal.example".equalsIgnoreCase(host)) {
            handler.proceed("INTERAKTIV_STAGING_USER","INTERAKTIV_STAGING_PASSWORD");
        } else {
            handler.cancel();
        }
    }

    /**
     * Writes the app context headers and the User-Agent into the map returned by
     * getRequestHeaders, then falls back to the default handling, whose null result lets the
     * WebView load the resource itself.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        request.getRequestHeaders().put("X-HCF-Context","app");
        request.getRequestHeaders().put("X-TSP-Context","app");
        try{
            request.getRequestHeaders().put("User-Agent", System.getProperty("http.agent"));
        }catch (Exception e){
            request.getRequestHeaders().put("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Mobile Safari/537.36");
        }
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Rejects null or empty URLs, URLs without a host and authorities containing a backslash. The
     * host is lower-cased and accepted if it contains outbrain, equals a listed host, or ends with
     * a dot plus a listed host. For example, News.M.NewsPortal.example matches through
     * .m.newsportal.example, while xm.newsportal.example does not.
     */
    protected boolean checkIfInternalLink(String url) {
        if (url == null || url.isEmpty()) return false;
        Uri uri = Uri.parse(url);
        String authority = uri.getAuthority();
        String host = uri.getHost();
        if (authority == null || host == null || authority.indexOf('\\') >= 0) return false;
        host = host.toLowerCase(Locale.ROOT);
        if (host.contains("outbrain")) return true;
        for (String internalHost : INTERNAL_HOSTS) {
            if (host.equals(internalHost) || host.endsWith("." + internalHost)) return true;
        }
        return false;
    }

    protected boolean checkIfNotHttplLink(String url) {
        if (url == null || url.isEmpty()) return false;
        url.startsWith("http");
        return !url.startsWith("https");
    }

    protected boolean checkIfPdfFile(String url) {
        if (url == null || url.isEmpty()) return false;
        return url.contains(".pdf");
    }

    protected boolean checkIfOutbrainUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        return url.contains("outbrain");
    }

    /**
     * Builds a call such as javascript:setAppBookmarkIds(['5','9']): a comma follows each id
     * except the last, where the closing ]) goes instead, and an empty set yields
     * setAppBookmarkIds([]). Each id is quoted, so the page receives strings.
     */
    protected void refreshBookmarksState(WebView view) {
        if (view == null) return;

        Set<Long> ids = WebBookmarksManager.INSTANCE.getWebBookmarksIds();
        StringBuilder js = new StringBuilder("javascript:setAppBookmarkIds([");
        int count = 0;
        for (Long id : ids) {
            js.append("'").append(id).append("'");
            if (count < ids.size() - 1)
                js.append(",");
            else js.append("])");
            count++;
        }
        if (ids.isEmpty())
            js.append("])");
        view.loadUrl(js.toString());
    }

    /**
     * Returns without loading anything when the id is empty or reading it throws.
     */
    protected void setGoogleAdvertisingID(WebView view) {
        if (view == null) return;
        String googleAdvertisingIdValue = "";
        try {
            googleAdvertisingIdValue = Config.GOOGLE_ADVERTASING_ID.get();
        } catch (Exception e) { }
        if (googleAdvertisingIdValue.isEmpty()) return;
        String jsData = "javascript: var data-ob-user-id = '" + googleAdvertisingIdValue + "';";
        view.loadUrl(jsData);
    }

    /**
     * Returns without loading anything when the configured version is empty.
     */
    protected void setAppVersion(WebView view) {
        if (view == null) return;
        String appVersion = C.get.APP_VERSION;
        if (appVersion.isEmpty()) return;
        String jsData = "javascript: var data-ob-app-ver = '" + appVersion + "';";
        view.loadUrl(jsData);
    }

    /**
     * Fills C1_SYNCHRONIZATION_OBJECT and runs it in the page. A missing service or global session
     * token becomes the text null inside quotes, so a logged-out user gets state 'logged-out' and
     * service_session_id 'null'. service_id is always tsp.
     */
    protected void setC1SynchronizationObject(WebView view) {
        if (view == null) return;
        String data = "";

        try {
            String userState = SSOManager.INSTANCE.isUserLogged() ? C1_SYNCHRONIZATION_OBJECT_STATE_LOGIN : C1_SYNCHRONIZATION_OBJECT_STATE_LOGOUT;
            String serviceToken = SSOManager.INSTANCE.getSSO()!=null ?  SSOManager.INSTANCE.getSSO().getServiceSessionId() : "";
            serviceToken = serviceToken.isEmpty() ? "null" : serviceToken;
            String globalToken = C1.get().connector().getGlobalSessionToken();
            globalToken = globalToken!= null && !globalToken.isEmpty() ? globalToken : "null";
            String serviceId = "tsp";
            data = String.format(C1_SYNCHRONIZATION_OBJECT, userState, serviceId, globalToken, serviceToken, getAppVersion(), getGoogleAdvId());
        } catch (Exception e) { }
        view.loadUrl(data);
    }

    /**
     * Returns the configured advertising id, or empty text if reading it throws.
     */
    public static String getGoogleAdvId() {
        String googleAdvertisingIdValue = "";
        try {
            googleAdvertisingIdValue = Config.GOOGLE_ADVERTASING_ID.get();
        } catch (Exception e) { }
        return googleAdvertisingIdValue;
    }

    /**
     * Prefixes the configured version with ANDROID_, so version v becomes ANDROID_v; an empty
     * version stays empty and gets no bare prefix.
     */
    public static String getAppVersion() {
        if (C.get.APP_VERSION.isEmpty()) return "";
        return new StringBuilder().append(APP_VERSION_PREFIX).append(C.get.APP_VERSION).toString();
    }

    /**
     * Binds this client to a section so that onPageStarted can compare it with the last selected
     * tab.
     */
    public void setSectionType(SECTION_TYPES sectionType) {
        this.mSectionType = sectionType;
    }

}
