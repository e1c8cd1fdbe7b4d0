/*
 * Hosts one WebView in a retained fragment that shows a URL, a named page or inline HTML.
 * onCreateView inflates the layout, binds the views, builds the no-network dialog, and then calls
 * setupWebView, which subclasses override to install their own client and loading rules. The
 * client field routes navigations through handleUrlLoading, switches the progress bar on page
 * start and finish, and shows the error dialog on load errors. WebView history is saved and
 * restored with the fragment state, and a gesture listener maps a right swipe to stepping back in
 * history.
 */
package com.obnomex.baseapp.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.cmp.ConsentManager;
import com.obnomex.baseapp.logic.GestureDetectorWrapper;
import com.obnomex.baseapp.logic.SimpleGestureDetector;
import com.obnomex.p4p.Settings;
import com.sourcepoint.gdpr_cmplibrary.WebViewUtils;

import java.util.HashMap;
import java.util.Map;

public class InAppWebViewFragment extends BaseFragment {
    public static final String TAG = InAppWebViewFragment.class.getSimpleName();
    protected static final String DIALOG_NO_NETWORK_TAG = "no_network_dialog";


    /**
     * Leaves mWithLoadingProgress at its default of true.
     */
    public static InAppWebViewFragment newInstance(String url) {
        InAppWebViewFragment fragment = new InAppWebViewFragment();
        fragment.mUrl = url;
        return fragment;
    }

    @Override
    public String getTagText() {
        return TAG;
    }

    /**
     * Returns false when there is no history, so a caller can fall back to its own back handling.
     */
    protected boolean goBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return false;
    }

    protected boolean handleUrlLoading(WebView view, String url) {
        if (view == null || url == null) {
            return false;
        }

        try {
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.contains(".pdf")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("http") || url.startsWith("https")) {

                view.loadUrl(url, IN_APP_WEB_VIEW_ONLINE_HEADERS);

            } else {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

        } catch (Exception e) {
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mUrl and the other fields set by the factories, since they
        // are not stored in arguments.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inapp_webview_fragment, container, false);

        mWebView = view.findViewById(R.id.inAppWebView);
        mBackBtn = view.findViewById(R.id.inaAppWebViewBackBtn);
        mBackBtn.setOnClickListener(mOnClickListener);
        mErrorText = view.findViewById(R.id.inAppWebViewErrorText);
        mNoNetworkText = view.findViewById(R.id.inAppWebViewErrorNoNetworkText);
        mProgressBar = view.findViewById(R.id.inAppWebViewProgressBar);
        mBlockingProgressView = view.findViewById(R.id.inapp_blocking_progress_view);

        // Built before setupWebView, so error callbacks during the first load already have a
        // dialog to show.
        mNoNetworkDialog = Dialogs.GenericAlertDialog.getInstance(null);
        mNoNetworkDialog.setMessage(getString(R.string.errorLoadingPageInappWebViewNoNetwork));
        mNoNetworkDialog.setPositiveBtnName(getString(R.string.ok_label));
        // Called last because setupWebView uses every view bound above.
        setupWebView(savedInstanceState);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves back/forward history into the fragment bundle; onViewStateRestored hands it back,
        // and setupWebView skips the initial load whenever state exists.
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (mWebView != null) {
            mWebView.restoreState(savedInstanceState);
        }
    }

    // back navigation inside the web view is disabled
    @Override
    public boolean onBackPressed() {
        return false;
    }

    protected void reloadContent() {
        if (!isAdded()) {
            return;
        }

        if (mWebView != null) {
            mWebView.reload();
        }
    }

    /**
     * Read only in onReceivedHttpAuthRequest; both values stay null until this is called.
     */
    public void setBasicAuthCredentials(String login, String password) {
        this.mBasicAuthLogin = login;
        this.mBasicAuthPassword = password;
    }

    protected final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isAdded()) {
                return;
            }

            if (v == mBackBtn) {
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * Created at construction. A subclass may assign a different client before its setupWebView
     * calls setWebViewClient.
     */
    protected WebViewClient mInAppWebViewClient = new OnlineWebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {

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
            super.onReceivedError(view, errorCode, description, failingUrl);
            showErrorMsg();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mWithLoadingProgress) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Passes the consent manager's auth id to the page at every page start.
            WebViewUtils.setAuthId(ConsentManager.get().getAuthId(), view);

            if (mWithLoadingProgress) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            handler.proceed(mBasicAuthLogin, mBasicAuthPassword);
        }

        @Override
        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view,
                                                           WebResourceRequest request){
            // Puts the same header as IN_APP_WEB_VIEW_ONLINE_HEADERS into the request's header
            // map, then defers to default handling.
            request.getRequestHeaders().put("X-HCF-Service", "Checkpoint");
            return super.shouldInterceptRequest(view, request);
        }
    };

    protected void setupWebView(@Nullable Bundle savedInstanceState) {
        try {
            mErrorText.setVisibility(View.INVISIBLE);
            mNoNetworkText.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.setWebViewClient(mInAppWebViewClient);
            mWebView.setWebChromeClient(mWebViewChromeClient);
            if (mUrl != null && !mUrl.isEmpty()) {
                if (savedInstanceState != null) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    return;
                }

                // named pages are resolved from the main JSON parameters
                if (mUrl.equals("imprintUrl")) {
                    // mUrl is overwritten with the resolved address, so later code sees the real
                    // URL instead of the key.
                    mUrl = BaseApp.get().getState().getMainJSON().getParameter("imprintUrl");
                    mWebView.loadUrl(mUrl);
                } else if (mUrl.equals("privacyUrl")) {
                    mUrl = BaseApp.get().getState().getMainJSON().getParameter("privacyUrl");
                    mWebView.loadUrl(mUrl);
                } else if (mUrl.equals("termsUrl")) {
                    mUrl = BaseApp.get().getState().getMainJSON().getParameter("termsUrl");
                    mWebView.loadUrl(mUrl);
                } else if (mUrl.equals("faqUrl")) {
                    mUrl = BaseApp.get().getState().getMainJSON().getParameter("faqUrl");
                    mWebView.loadUrl(mUrl);
                } else {
                    if (mUrl.startsWith("http") || mUrl.startsWith("file://")) {
                        if (!Settings.hasNetwork()) {
                            showNoNetworkMsg();
                        } else {

                            mWebView.getSettings().setSupportZoom(true);
                            mWebView.getSettings().setBuiltInZoomControls(true);
                            mWebView.getSettings().setDisplayZoomControls(false);
                            mWebView.loadUrl(mUrl, IN_APP_WEB_VIEW_ONLINE_HEADERS);
                        }
                    } else {

                        // anything else is treated as inline HTML
                        mWebView.loadData(mUrl, "text/html; charset=utf-8", "utf-8");

                    }
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Does nothing if the fragment is detached or the layout has no overlay view.
     */
    protected void showBlockingProgressView(boolean show) {
        if (!isAdded() || mBlockingProgressView == null) {
            return;
        }
        mBlockingProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Hides the progress bar and shows the no-network dialog for any load error reported by the
     * client; exceptions while showing are swallowed.
     */
    protected void showErrorMsg() {
        try {
            if (!isAdded()) {
                return;
            }

            mProgressBar.setVisibility(View.INVISIBLE);
            mNoNetworkDialog.show(getChildFragmentManager(), DIALOG_NO_NETWORK_TAG);

        } catch (Exception e) {
        }
    }

    /**
     * Swaps the web view for the inline no-network text instead of showing the dialog; used when
     * there is no network before the first load.
     */
    protected void showNoNetworkMsg() {
        if (!isAdded()) {
            return;
        }

        mProgressBar.setVisibility(View.INVISIBLE);
        mErrorText.setVisibility(View.INVISIBLE);
        mNoNetworkText.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);
    }

    protected final WebChromeClient mWebViewChromeClient = new WebChromeClient();


    protected WebView mWebView;
    protected View mBackBtn;
    protected View mErrorText;
    protected View mNoNetworkText;
    protected View mProgressBar;
    protected View mBlockingProgressView;

    protected GestureDetectorWrapper mGestureWrapper;
    /**
     * Only onSwipeRight acts, stepping back through goBack; every other gesture is ignored.
     */
    protected final SimpleGestureDetector.GestureListener mGestureListener = new SimpleGestureDetector.GestureListener() {
        @Override
        public void onSingleTap() {
        }

        @Override
        public void onDoubleTap() {
        }

        @Override
        public void onSwipeUp() {
        }

        @Override
        public void onSwipeDown() {
        }

        @Override
        public void onSwipeRight() {
            goBack();
        }

        @Override
        public void onSwipeLeft() {
        }
    };

    protected Dialogs.GenericAlertDialog mNoNetworkDialog;
    protected String mBasicAuthLogin;
    protected String mBasicAuthPassword;
    protected String mUrl;
    /**
     * When false, both clients and showNoNetworkMsg still hide the bar, but page start never shows
     * it.
     */
    protected boolean mWithLoadingProgress = true;

    /**
     * Same as the one-argument factory, but lets callers turn off the loading progress bar.
     */
    public static InAppWebViewFragment newInstance(String mUrl, boolean mWithLoadingProgress) {
        InAppWebViewFragment fragment = new InAppWebViewFragment();
        fragment.mUrl = mUrl;
        fragment.mWithLoadingProgress = mWithLoadingProgress;
        return fragment;
    }

    /**
     * Header map passed with the http(s) loads from handleUrlLoading and setupWebView.
     */
    public final static Map<String, String> IN_APP_WEB_VIEW_ONLINE_HEADERS;
    static {
        IN_APP_WEB_VIEW_ONLINE_HEADERS = new HashMap<>();
        IN_APP_WEB_VIEW_ONLINE_HEADERS.put("X-HCF-Service", "Checkpoint");
    }


}
