/*
 * Shows a brochure or publication page in a caller-supplied WebView and bridges the page to the
 * app. start checks the activity, web view and url or html, registers a BrochureViewInterfaces
 * object under the JavaScript name SollazoWebInterface, installs clients and settings, and then
 * loads the url or the html, or shows an error panel when offline with catchOffline set. Page
 * calls arrive as BrochureViewInterfaces methods and are forwarded to a listener built in start,
 * which closes the activity, opens browsers, shares links, downloads a document with
 * WISFilesDownloader or returns a stored offline document. Results go back to the page through
 * javascript: URLs that call functions on the same name, and all setters must run before start.
 */
package de.sollazo.weekliwebwidgets.webViews;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.R;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.download.WISDownloaderConf;
import de.sollazo.weekliwebwidgets.download.WISFilesDownloader;
import de.sollazo.weekliwebwidgets.services.WISBrochureDocument;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISProductServices;
import de.sollazo.weekliwebwidgets.services.WISPublicationDocument;

import java.util.ArrayList;

import org.json.JSONObject;

public class WISWebDocumentBrowser {

    /**
     * LOG
     */
    private static final String LOG = "WISDocumentBrowser";

    /**
     * A FragmentActivity is needed because the downloader takes its support fragment manager; the
     * activity also hosts the error panel and is finished on close.
     */
    private FragmentActivity activity;
    private WISDocumentBrowserConf documentBrowserConf;
    /**
     * Gates every toast in the download callbacks; when false, the page still receives the finish
     * or error call, but the user sees no message.
     */
    private boolean showMessages = false;
    private String html;
    /**
     * Either url or html must be set; url wins when both are, and url is also the reference host
     * for isOwnLink.
     */
    private String url;
    private WebView webView;
    /**
     * When true, start checks connectivity and shows the error panel instead of loading; when
     * false, a page is loaded even while offline.
     */
    private boolean catchOffline = false;

    /**
     * getInstance
     */
    public static WISWebDocumentBrowser getInstance(){

        // Each call returns a fresh builder, so no settings carry over between browsers.
        return new WISWebDocumentBrowser();

    }

    /**
     * activity
     *
     * @param activity An {@link FragmentActivity}
     */
    public WISWebDocumentBrowser activity(FragmentActivity activity){

        this.activity = activity;

        return this;
    }

    /**
     * catchOffline
     *
     * @param catchOffline True or false
     */
    public WISWebDocumentBrowser catchOffline(boolean catchOffline){

        this.catchOffline = catchOffline;

        return this;

    }

    /**
     * documentBrowserConf
     *
     * @param documentBrowserConf Download interface configuration: {@link WISDocumentBrowserConf}
     */
    public WISWebDocumentBrowser documentBrowserConf(WISDocumentBrowserConf documentBrowserConf){

        this.documentBrowserConf = documentBrowserConf;

        return this;

    }

    /**
     * html
     *
     * @param html HTML data
     */
    public WISWebDocumentBrowser html(String html){

        this.html = html;

        return this;

    }

    /**
     * start
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void start(){

        /*
         * Check activity
         */
        if (activity == null){

            Log.e(LOG, "Activity is null");

            return;

        }

        /*
         * Check WebView
         */
        if (webView == null){

            Log.e(LOG, "WebView is null");

            return;

        }

        /*
         * Check url and html
         */
        if (url == null && html == null){

            // Returning here, before any web view change, leaves the given view as it was.
            Log.e(LOG, "URL or HTML is null");

            return;

        }

        /*
         * Create an interface between the brochure kiosk and android
         */
        WISWebDocumentBrowser.BrochureViewInterfaces brochureViewInterfaces = new WISWebDocumentBrowser.BrochureViewInterfaces();

        // The listener reads this builder's fields when a page event fires, so it sees webView,
        // documentBrowserConf and showMessages as they are at that moment, not as they were when
        // start ran.
        brochureViewInterfaces.setBrochureViewListener(new WISWebDocumentBrowser.BrochureViewInterfaces.OnBrochureViewListener() {

            @Override
            public void onClose() {

                // Finishes the whole hosting activity, not just the web view.
                activity.finish();

            }

            @Override
            public void onExternalWebBrowser(String url) {

                if (url == null)
                    return;

                WISProductServices.openExternalWebBrowser(activity, url);

            }

            @Override
            public void onInternalWebBrowser(String url) {

                if (url == null)
                    return;

                WISProductServices.openInternalWebBrowser(activity, url);

            }

            @Override
            public void onShareLink(String url, String title, String text) {

                if (activity == null || url == null)
                    return;

                // The shared text is built as follows: a title alone gives "title url", text alone
                // or text with a title gives "text url", and neither gives the bare url; for
                // example, title "Offer" with no text and url U shares "Offer U".
                String content = "";

                if (title != null && text == null)
                    content = title + " " + url;

                if (text != null && title == null)
                    content = text + " " + url;

                if (title != null && text != null)
                    content = text + " " + url;

                if (title == null && text == null)
                    content = url;

                // Only an empty url with no title and no text leaves content empty, and then
                // nothing is shared.
                if (content.equals(""))
                    return;

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
                sharingIntent.setType("text/plain");

                // The chooser lets the user pick the sharing app, with the title as its heading
                // when one is given.
                Intent chooser = Intent.createChooser(sharingIntent, title);
                activity.startActivity(chooser);

            }

            @Override
            public void onDownloadDocument(String url, int productType) {

                // The page sends the product type as an int; saveGetNewProduct then stores a new
                // product record for the URL and returns it as an Object.
                WISDefinitions.ProductType productTypeObj = WISDefinitions.ProductType.fromInt(productType);
                Object product = WISProductServices.saveGetNewProduct(activity, productTypeObj, url);

                // Stays 0 when the saved product is null, so the files then go to the product
                // directory plus "/0", and the page is told about id 0.
                int savedId = 0;

                switch (productTypeObj) {

                    case WISProductTypeBrochure:
                        WISBrochureDocument brochure = (WISBrochureDocument) product;
                        if (brochure != null)
                            savedId = brochure.getId();
                        break;

                    case WISProductTypePublication:
                        WISPublicationDocument publication = (WISPublicationDocument) product;
                        if (publication !=  null)
                            savedId = publication.getId();
                        break;

                }

                ArrayList<WISDownloaderConf> downloads = WISProductServices.getUrls(product, productTypeObj, activity);
                String dir = WISProductServices.getProductDir(activity, productTypeObj);
                // Each product gets its own folder named by its saved id; for saved id 12 the
                // files go to the product directory plus "/12".
                String rootDirectory = dir + "/" + savedId;

                // progressStyle receives documentBrowserConf even when it is null.
                WISFilesDownloader fileDownloader = new WISFilesDownloader(activity.getSupportFragmentManager(), activity);
                fileDownloader.setRootDirectory(rootDirectory);
                fileDownloader.progressStyle(documentBrowserConf);

                // The anonymous listener can capture only effectively final locals, and savedId is
                // reassigned in the switch above, so a final copy is made.
                final int finalSavedId = savedId;

                fileDownloader.setOnDownloadListener(new WISFilesDownloader.OnDownload() {

                    @Override
                    public void onFinish() {

                        // Tells the page which id finished by running a JavaScript call on the
                        // SollazoWebInterface name; this step is skipped when webView is null.
                        if (webView != null)
                            webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownload(" + finalSavedId + ")");

                        /*
                         * Set user message
                         */
                        String message = (String) activity.getResources().getText(R.string.download_success);

                        // A custom finish text replaces the default string resource only when both
                        // the configuration and its text are present.
                        if (documentBrowserConf != null && documentBrowserConf.getDownloadFinishText() != null)
                            message = documentBrowserConf.getDownloadFinishText();

                        if (showMessages)
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public void onCancel() {

                        // Cancel, pause and error all delete the record just saved, so an
                        // interrupted download leaves no stored product under that id; the page
                        // then gets the id and the localized error text as a quoted string.
                        WISProductServices.deleteProduct(activity, productTypeObj, finalSavedId);

                        WebView webViewCurrent = webView;
                        if (webViewCurrent != null)
                            webViewCurrent.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(" + finalSavedId + ",'" + activity.getResources().getText(R.string.download_error) +"')");

                        /*
                         * Set user message
                         */
                        String message = (String) activity.getResources().getText(R.string.download_cancel);

                        if (documentBrowserConf != null && documentBrowserConf.getDownloadCancelledText() != null)
                            message = documentBrowserConf.getDownloadCancelledText();

                        if (showMessages)
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public void onPause() {

                        // A paused download is handled exactly like a cancel: the record is
                        // deleted, the page is told of an error, and the cancel text is shown.
                        WISProductServices.deleteProduct(activity, productTypeObj, finalSavedId);

                        WebView webViewCurrent = webView;
                        if (webViewCurrent != null)
                            webViewCurrent.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(" + finalSavedId + ",'" + activity.getResources().getText(R.string.download_error) +"')");

                        /*
                         * Set user message
                         */
                        String message = (String) activity.getResources().getText(R.string.download_cancel);

                        if (documentBrowserConf != null && documentBrowserConf.getDownloadCancelledText() != null)
                            message = documentBrowserConf.getDownloadCancelledText();

                        if (showMessages)
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public void onError(int error) {

                        WISProductServices.deleteProduct(activity, productTypeObj, finalSavedId);

                        WebView webViewCurrent = webView;
                        if (webViewCurrent != null)
                            webViewCurrent.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(" + finalSavedId + ",'" + activity.getResources().getText(R.string.download_error) +"')");

                        /*
                         * Set user message: 2 is a storage error, 1 and 3 use the failure text
                         */
                        String message = (String) activity.getResources().getText(R.string.download_error);
                        // Any error code other than 1, 2 or 3 still deletes the record and
                        // notifies the page, but shows no toast.
                        switch (error) {

                            case 2:
                                if (showMessages)
                                    Toast.makeText(activity, activity.getResources().getText(R.string.download_storage_error), Toast.LENGTH_LONG).show();
                                break;

                            case 1:
                            case 3:
                                if (documentBrowserConf != null && documentBrowserConf.getDownloadFailedText() != null)
                                    message = documentBrowserConf.getDownloadFailedText();

                                if (showMessages)
                                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                                break;

                        }

                    }
                });

                fileDownloader.download(downloads);

            }

            @Override
            public void onOfflineDocument(int identifier, int productType) {

                WebView webViewCurrent = webView;
                if (webViewCurrent !=  null){

                    // Looks up the stored document by type and id; when the result is null,
                    // nothing is sent back, so the page gets no answer for that identifier.
                    JSONObject document = WISProductServices.getJsonDocument(activity, WISDefinitions.ProductType.fromInt(productType), identifier);

                    if (document == null)
                        return;

                    // JavascriptInterface calls arrive on a background thread, while WebView
                    // methods must run on the UI thread, so the reply is posted to the view.
                    webViewCurrent.post(() -> {

                        String jsonString = null;
                        // An empty JSON object is sent as the JavaScript literal null, as in
                        // setOfflineDocumentForIdentifier(null, 5) for identifier 5; otherwise the
                        // object's text is inlined as an object literal.
                        if (document.length() > 0)
                            jsonString = document.toString();
                        webView.loadUrl("javascript:SollazoWebInterface.setOfflineDocumentForIdentifier(" + jsonString + ", " + identifier + ")");

                    });
                }
            }

        });

        /*
         * Add JavaScript interfaces to WebView
         */
        webView.addJavascriptInterface(brochureViewInterfaces, "SollazoWebInterface");

        /*
         * Set web view settings
         */
        webView.setWebViewClient(new WebViewClient(){
            // This request-based overload forwards main-frame navigations to the string overload,
            // so both paths use one host rule.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Frames inside the page load as before; only the page itself must stay on its host
                if (!request.isForMainFrame())
                    return false;

                return shouldOverrideUrlLoading(view, request.getUrl().toString());

            }

            // Same-host links return false, so the WebView loads them itself; any other link goes
            // to the external browser, and returning true cancels it in the WebView. For example,
            // with url on host A, a link to host a stays and a link to host B leaves.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {

                if (isOwnLink(link))
                    return false;

                // A missing browser app only logs a warning; the navigation is still cancelled, so
                // nothing opens.
                try {
                    if (link != null)
                        WISProductServices.openExternalWebBrowser(activity, link);
                } catch (ActivityNotFoundException e) {
                    Log.w(LOG, "No app for " + link);
                }

                return true;

            }

            // A reported load error hides the page and shows the error panel with its existing
            // text, since showError gets null.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                showError(null);

            }
        });

        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm){

                // Page console output goes to logcat at info level; returning true marks the
                // message as handled.
                Log.i(LOG, cm.message());

                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();

        // JavaScript must be on for the page to call SollazoWebInterface; these settings are
        // applied before the load below, so the first page already runs with them.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.2; C1905 BuildRecyclerView/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
        // Lets the page use localStorage and sessionStorage.
        webSettings.setDomStorageEnabled(true);
        // Allows the WebView to load file URLs from device storage.
        webSettings.setAllowFileAccess(true);

        /*
         * Load URL or show error
         */
        if (!WISProductServices.isInternetOn(webView.getContext()) && catchOffline){

            // With a configuration but no web content failure text, errorMessage stays null and
            // the panel keeps its layout text; the default offline string is used only when there
            // is no configuration at all.
            String errorMessage = null;

            if (documentBrowserConf != null){

                if (documentBrowserConf.getWebContentFailedText() != null)
                    errorMessage = documentBrowserConf.getWebContentFailedText();

            } else {

                errorMessage = activity.getString(R.string.offline_message);

            }

            showError(errorMessage);

        } else {

        /*
         * Internet is on
         */
            if (url != null){

                // url takes precedence: html is loaded only when url is null.
                webView.loadUrl(url);

            } else if (html != null){

                /*
                 * Load HTML data without caching
                 */
                webView.getSettings().setAppCacheEnabled(false);
                // Caching is switched off so the inline HTML is rendered from the given string
                // rather than from a cached copy.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

            }
        }
    }

    /**
     * url
     *
     * @param url URL or URL of HTML file
     */
    public WISWebDocumentBrowser url(String url){

        this.url = url;

        return this;

    }

    /**
     * webView
     *
     * @param webView {@link WebView}
     */
    public WISWebDocumentBrowser webView(WebView webView){

        this.webView = webView;

        return this;

    }

    /**
     * isOwnLink
     *
     * @param link Link to check against the host of the loaded URL
     */
    private boolean isOwnLink(String link){

        // Without a loaded url, or for a null link, nothing counts as own, so every main-frame
        // navigation then leaves the WebView.
        if (url == null || link == null)
            return false;

        String host = Uri.parse(url).getHost();
        String linkHost = Uri.parse(link).getHost();

        // Hosts are compared ignoring case; when the loaded url has no host, only links that also
        // lack a host match.
        return host != null ? host.equalsIgnoreCase(linkHost) : linkHost == null;
    }

    /**
     * showError
     *
     * @param errorMessage Error message to user
     */
    private void showError(String errorMessage){

        /*
         * Hide WebView
         */
        webView.setVisibility(View.GONE);

        // The error panel is looked up in the activity's own layout; if it has no lyErrorCnt view,
        // the WebView is still hidden but no message appears.
        LinearLayout lyErrorCnt = activity.findViewById(R.id.lyErrorCnt);
        if (lyErrorCnt == null)
            return;

        lyErrorCnt.setVisibility(View.VISIBLE);
        // Tapping the panel finishes the activity, which is the only way out offered from the
        // error state.
        lyErrorCnt.setOnClickListener(v -> activity.finish());

        TextView tvErrorText = activity.findViewById(R.id.tvErrorText);
        // A null message keeps whatever text the layout already shows.
        if (errorMessage != null)
            tvErrorText.setText(errorMessage);
    }

    public static class BrochureViewInterfaces {

        public OnBrochureViewListener onBrochureViewListener;

        public interface OnBrochureViewListener {

            void onClose();
            void onDownloadDocument(String url, int productType);
            void onExternalWebBrowser(String url);
            void onInternalWebBrowser(String url);
            void onOfflineDocument(int identifier, int productType);
            void onShareLink(String url, String title, String text);
        }

        /**
         * closeBrochureViewer
         */
        @JavascriptInterface
        public void closeBrochureViewer() {

            if (onBrochureViewListener != null)
                onBrochureViewListener.onClose();

        }

        /**
         * downloadDocument
         *
         * @param url Url of document
         */
        @JavascriptInterface
        public void downloadDocument(String url, int productType) {

            // productType is the int that the listener turns into a product type with
            // WISDefinitions.ProductType.fromInt.
            if (onBrochureViewListener != null)
                onBrochureViewListener.onDownloadDocument(url, productType);

        }

        /**
         * offlineDocumentForIdentifier
         *
         * @param identifier   Identifier for offline document
         * @param documentType Document type
         */
        @JavascriptInterface
        public void offlineDocumentForIdentifier(int identifier, int documentType){

            // documentType is passed on as the listener's productType argument.
            if (onBrochureViewListener != null)
                onBrochureViewListener.onOfflineDocument(identifier, documentType);

        }

        /**
         * openExternalWebBrowser
         *
         * @param URLstring URL for redirect
         */
        @JavascriptInterface
        public void openExternalWebBrowser(String URLstring) {

            if (onBrochureViewListener != null)
                onBrochureViewListener.onExternalWebBrowser(URLstring);

        }

        /**
         * openInternalWebBrowser
         *
         * @param URLstring URL for redirect
         */
        @JavascriptInterface
        public void openInternalWebBrowser(String URLstring) {

            if (onBrochureViewListener != null)
                onBrochureViewListener.onInternalWebBrowser(URLstring);

        }

        /**
         * setBrochureViewListener
         *
         * @param onBrochureViewListener Callback
         */
        public void setBrochureViewListener(OnBrochureViewListener onBrochureViewListener){

            this.onBrochureViewListener = onBrochureViewListener;

        }

        /**
         * shareLink
         * Android-compatible JavaScript interface for sharing messages and links
         *
         * @param url            URL for redirect
         * @param title          Optional title
         * @param text           Optional text
         */
        @JavascriptInterface
        public void shareLink(String url, String title, String text, float x, float y) {

            // x and y are accepted from the page but are not passed to the listener.
            if (onBrochureViewListener != null)
                onBrochureViewListener.onShareLink(url, title, text);

        }
    }

}
