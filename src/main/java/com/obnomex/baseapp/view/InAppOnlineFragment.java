/*
 * Extends the in-app web view with the app's online account flow. Every load issued here carries
 * an app-context header. Each page start pushes the consent id, the tracking id and the SSO
 * session ids into cookies and page script. Any navigation containing the Google sign-in URL is
 * handed to SSOManager instead of the web view. While resumed, the fragment listens on the EV bus
 * for SSO results, close, logout and reload requests, and turns them into script calls, dialogs,
 * section switches or back presses. The base onCreateView calls setupWebView, and the override
 * here installs its own client before setWebViewClient runs.
 */
package com.obnomex.baseapp.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.obnomex.baseapp.Config;
import com.obnomex.baseapp.R;
import com.obnomex.baseapp.c1sdk.C1;
import com.obnomex.baseapp.cmp.ConsentManager;
import com.obnomex.baseapp.events.EventCloseInAppOnlineWeb;
import com.obnomex.baseapp.events.EventOnlineLogout;
import com.obnomex.baseapp.events.EventOnlineLogoutStart;
import com.obnomex.baseapp.events.EventOnlineReloadContent;
import com.obnomex.baseapp.events.EventSSOTaskFinished;
import com.obnomex.baseapp.events.EventShowMainSection;
import com.obnomex.baseapp.logic.SSOManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.sourcepoint.gdpr_cmplibrary.WebViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class InAppOnlineFragment extends InAppWebViewFragment {
    /**
     * Holds the last close request, so the close dialog's OK button can still route to that
     * request's start section after uiEvent has returned.
     */
    protected EventCloseInAppOnlineWeb mLastCloseEvent;

    public static final String TAG = InAppOnlineFragment.class.getSimpleName();

    /**
     * Removes every WebView cookie. On API 22 and above it uses removeAllCookies, then flush to
     * persist the removal. Below that, the CookieSyncManager has to be started around the removal
     * and synced afterwards. Any failure is swallowed, so callers get no signal that cookies
     * survived.
     */
    public static void clearCookies(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                String message = "Using clearCookies code for API >=" + String.valueOf(22);
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                String message = "Using clearCookies code for API <" + String.valueOf(22);
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        } catch (Throwable e) {
        }
    }

    protected InAppWebViewOnlineWebInterface mWebInterface;
    /**
     * Set to true by uiEvent on each event handled while the fragment is added; this class never
     * resets it.
     */
    protected final AtomicBoolean mAfterEvEvent = new AtomicBoolean(false);
    /**
     * Fields are assigned directly on the instance rather than through arguments;
     * setRetainInstance in the base onCreate keeps them across configuration changes.
     */
    public static InAppOnlineFragment newInstance(String url, boolean withLoadingProgress) {

        InAppOnlineFragment fragment = new InAppOnlineFragment();
        fragment.mUrl = url;
        fragment.mWithLoadingProgress = withLoadingProgress;
        return fragment;
    }

    /**
     * Returning true tells the WebView the navigation was handled here. Every non-null URL is
     * either sent to Google sign-in or reloaded through mWebView with ONLINE_HEADERS, so followed
     * links keep the app-context header. Unlike the base version, there is no mailto, tel or PDF
     * dispatch. If an exception is dropped, the method still returns true, so the original
     * navigation is cancelled.
     */
    @Override
    protected boolean handleUrlLoading(WebView view, String url) {
        if (view == null || url == null) {
            return false;
        }

        try {
            if (url.contains(Config.ONLINE_GOOGLE_SIGN_IN_URL)) {
                SSOManager.INSTANCE.loginWithGoogle(getActivity());
            } else {
                mWebView.loadUrl(url,ONLINE_HEADERS);
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are only received from resume onward; the receiver also checks isAdded before
        // touching views.
        EV.register("evSSOTaskFinished", mEvReceiver);
        EV.register("evSSOGPPurchaseSuccess", mEvReceiver);
        EV.register(EventCloseInAppOnlineWeb.EV_NAME, mEvReceiver);
        EV.register(EventOnlineLogoutStart.EV_NAME, mEvReceiver);
        EV.register(EventOnlineLogout.EV_NAME, mEvReceiver);
        EV.register(EventOnlineReloadContent.EV_NAME, mEvReceiver);
    }

    // exposes the tracking id to the loaded page as a JavaScript variable
    protected void setTrackingId(WebView view) {
        if (view == null) {
            return;
        }

        String trackingId = C1.get().getTrackingId();
        // An empty tracking id skips the injection, so the page gets no trackingId variable at
        // all.
        if (trackingId.isEmpty()) {
            return;
        }

        // Runs as a javascript: URL on the given view, defining a global trackingId string for
        // page scripts; called from onPageStarted on every page.
        view.loadUrl("javascript: var trackingId = '" + trackingId + "';");
    }

    @Override
    protected void setupWebView(@Nullable Bundle savedInstanceState) {
        try {
            // This client replaces the one built in the base field initializer. Its URL decisions
            // still go through handleUrlLoading, which resolves to this class's override.
            mInAppWebViewClient = new OnlineWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading (WebView view,
                                                         WebResourceRequest request) {
                    // The request-based overload returns false for a missing URL, which lets the
                    // WebView load it on its own.
                    if (request != null && request.getUrl() != null) {
                        return handleUrlLoading(view, request.getUrl().toString());
                    }
                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrlLoading(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    try {
                        // The error dialog is shown inside a try, so a failing super call or
                        // dialog never escapes the WebView callback.
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        showErrorMsg();
                    } catch (Exception e) {
                    }

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The progress bar is only touched when the fragment was created with loading
                    // progress on.
                    if (mWithLoadingProgress) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Order on each page start: consent auth id, C1 synchronization object,
                    // cookies, progress bar, then tracking-id script.
                    WebViewUtils.setAuthId(ConsentManager.get().getAuthId(), view);
                    setC1SynchronizationObject(view);
                        try {
                            // The creid cookie always gets the tracking id. For a logged-in user,
                            // cresid gets the global session (skipped when empty), and
                            // cresid_tsp-web gets the SSO service session id. Cookie failures are
                            // ignored so the page still loads.
                            CookieManager.getInstance().setCookie(".newspaper.example", "creid=" + C1.get().getTrackingId());
                            if (SSOManager.INSTANCE.isUserLogged()) {
                                String sessionId = SSOManager.INSTANCE.getC1GlobalSession();
                                if (!sessionId.isEmpty()) {
                                    CookieManager.getInstance().setCookie(".newspaper.example", "cresid=" + sessionId);
                                }
                                String cresId = "cresid_tsp-web=" + SSOManager.INSTANCE.getSSO().getServiceSessionId();
                                CookieManager.getInstance().setCookie(".newspaper.example", cresId);
                            }
                        } catch (Exception e) {
                        }


                    if (mWithLoadingProgress) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    setTrackingId(view);
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // Answers every HTTP auth challenge with the credentials from
                    // setBasicAuthCredentials, whatever the host or realm.
                    handler.proceed(mBasicAuthLogin, mBasicAuthPassword);
                }

                @Override
                public void onReceivedHttpError(WebView view,
                                                WebResourceRequest request,
                                                WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            };

            // The dialog and the JavaScript interface are only created when there is no saved
            // state; otherwise the fields keep whatever this retained instance already holds.
            if (savedInstanceState == null) {
                mCloseDialog = Dialogs.GenericAlertDialog.getInstance(mDialogOnClickListener);
                mCloseDialog.setPositiveBtnName(getString(R.string.ok_label));
                mWebInterface = new InAppWebViewOnlineWebInterface();
            }

            mErrorText.setVisibility(View.INVISIBLE);
            mNoNetworkText.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.VISIBLE);
            setBasicAuthCredentials("BASIC_AUTH_LOGIN", "BASIC_AUTH_PASSWORD");
            try {
                // Uses the platform's default HTTP agent as the user agent; the fixed mobile
                // browser string is the fallback if reading it throws.
                mWebView.getSettings().setUserAgentString(System.getProperty("http.agent"));
            } catch (Exception e) {
                mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Mobile Safari/537.36");
            }
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.setWebViewClient(mInAppWebViewClient);
            mWebView.setWebChromeClient(mWebViewChromeClient);
            // Exposes mWebInterface to page scripts as appInterface; the appWidget.loginResponse
            // call in mEvReceiver is the opposite direction.
            mWebView.addJavascriptInterface(mWebInterface, "appInterface");
            // Only the initial load happens here. With saved state the page comes from
            // onViewStateRestored. Without network, the no-network text replaces the web view.
            if (mUrl != null && !mUrl.isEmpty()) {
                if (savedInstanceState != null) {
                    return;
                }

                if (!Settings.hasNetwork()) {
                    showNoNetworkMsg();
                } else {
                    mWebView.loadUrl(mUrl, ONLINE_HEADERS);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Matches event names case-insensitively. Returns false when the fragment is not added, so
     * nothing touches the views of a detached fragment; otherwise returns true, even for unknown
     * names.
     */
    protected final EvReceiver mEvReceiver = new EvReceiver() {

        @Override
        public boolean uiEvent(String evName, Object obj) {
            if (!isAdded()) {
                return false;
            }

            mAfterEvEvent.set(true);

            if ("evSSOTaskFinished".equalsIgnoreCase(evName)) {
                if (obj instanceof EventSSOTaskFinished) {
                    EventSSOTaskFinished e = (EventSSOTaskFinished) obj;
                    // Only a FAILED_TO_CHECK result reaches the page, by calling
                    // appWidget.loginResponse with the login error response inserted as raw
                    // script.
                    if (e.getCheckResult() == ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK) {
                        mWebView.loadUrl("javascript:appWidget.loginResponse(" + e.getExternalAbo().getLoginErrorResponse() + ")");
                    }
                }
            } else if ("evSSOGPPurchaseSuccess".equalsIgnoreCase(evName)) {
                // After a store purchase, an active boarding flow leads to the online home, and
                // otherwise the kiosk home.
                if (getMainActivity().isBoardingActive()) {
                    EV.post(EventShowMainSection.EV_NAME, new EventShowMainSection(SECTION_TYPES.ONLINE_HOME));
                } else {
                    EV.post(EventShowMainSection.EV_NAME, new EventShowMainSection(SECTION_TYPES.KIOSK_HOME));
                }
            }
            else if (EventCloseInAppOnlineWeb.EV_NAME.equalsIgnoreCase(evName)) {
                // The payload is cast on the basis of the event name alone.
                EventCloseInAppOnlineWeb e = (EventCloseInAppOnlineWeb) obj;
                mLastCloseEvent = e;
                // A close message shows the OK dialog, and navigation waits for
                // mDialogOnClickListener. The message is given as text or, when the text is empty,
                // as a string resource. With neither (text "" and resource id 0), the fragment
                // leaves at once, through the start section or a back press.
                if (!e.getCloseMessage().isEmpty() || e.getCloseMessageResId() != 0) {
                    String msg = e.getCloseMessage();
                    if (msg.isEmpty()) {
                        msg = getString(e.getCloseMessageResId());
                    }
                    mCloseDialog.setMessage(msg);
                    mCloseDialog.show(getChildFragmentManager(), DIALOG_EXIT_MESSAGE_TAG);
                } else {
                    if (e.getStartSection() != null) {
                        EV.post(EventShowMainSection.EV_NAME, new EventShowMainSection(e.getStartSection()));
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            } else if (EventOnlineLogoutStart.EV_NAME.equalsIgnoreCase(evName)) {
                // Logout start blocks input with the overlay. EventOnlineLogout removes the
                // overlay and backs out only if the event asks to close the view.
                showBlockingProgressView(true);
            } else if (EventOnlineLogout.EV_NAME.equalsIgnoreCase(evName)) {
                EventOnlineLogout e = (EventOnlineLogout) obj;
                showBlockingProgressView(false);
                if (e.isCloseView()) {
                    getActivity().onBackPressed();
                }
            } else if (EventOnlineReloadContent.EV_NAME.equalsIgnoreCase(evName)) {
                // Reloads the current page in place; ignored while the web view is unbound.
                if (mWebView != null) {
                    mWebView.reload();
                }
            }
            return true;
        }
    };

    /**
     * Runs when the close dialog's button is clicked. Falls back to a back press when no close
     * event or start section was recorded, and drops any exception.
     */
    protected final DialogInterface.OnClickListener mDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!isAdded()) {
                return;
            }

            try {
                if (mLastCloseEvent == null || mLastCloseEvent.getStartSection() == null) {
                    getActivity().onBackPressed();
                } else {
                    EV.post(EventShowMainSection.EV_NAME, new EventShowMainSection(mLastCloseEvent.getStartSection()));
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Extra request headers for every loadUrl in this class, carrying an app context value.
     */
    protected static final Map<String, String> ONLINE_HEADERS;
    static {
        ONLINE_HEADERS = new HashMap<>();
        ONLINE_HEADERS.put("X-TSP-Context", "app");
    }

    protected static final String DIALOG_EXIT_MESSAGE_TAG = "no_network_dialog";
    protected Dialogs.GenericAlertDialog mCloseDialog;
}
