/*
 * Configures a caller-supplied Android WebView to load a product page and routes calls from that
 * page's JavaScript back to app listeners. A caller chains getInstance with productType, webView,
 * url and the matching listener setter, then calls start. start checks those values, builds the
 * brochure or publication interface object, wires a relay into it, registers it with the WebView,
 * enables JavaScript and DOM storage, and loads the URL. A call from the page then passes from the
 * interface object to the relay to the listener held in brochureListeners or publicationListeners.
 * The relays and WebViewErrorClient read this object's package-visible fields.
 */
package de.sollazo.weekliwebwidgets.webViews;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISProductServices;

public class WISWebView
{
    /**
     * Selects which of the two paths start takes; every switch in start uses its ordinal, not the
     * constant's name.
     */
    private WISDefinitions.ProductType productType;
    /**
     * Package-visible so WebViewErrorClient can reload the view after an error.
     */
    WebView webView;
    private String url;

    /**
     * Package-visible so the relays can read them on each callback; the setters replace them at
     * any time.
     */
    OnBrochureListeners brochureListeners;
    OnPublicationListeners publicationListeners;

    /**
     * Only start creates these; they stay null until start runs with the matching product type and
     * a non-null listener.
     */
    private BrochureInterfaces brochureInterfaces;
    private PublicationInterfaces publicationInterfaces;



    /**
     * Returns a fresh, unconfigured object on each call, not a shared one, so every field starts
     * null.
     */
    public static WISWebView getInstance()
    {

        return new WISWebView();

    }

    /**
     * Like the other configuration methods, this stores the value and returns this so calls can be
     * chained; nothing is checked until start.
     */
    public WISWebView productType(@NonNull WISDefinitions.ProductType productType)
    {

        this.productType = productType;

        return this;
    }

    public WISWebView setBrochureListeners(@NonNull OnBrochureListeners brochureListeners)
    {

        this.brochureListeners = brochureListeners;

        return this;
    }

    public WISWebView setPublicationListeners(@NonNull OnPublicationListeners publicationListeners)
    {

        this.publicationListeners = publicationListeners;

        return this;
    }

    
/*--------------------------------------------------------------------------------------------------------------------------------------*/

    public void start()
    {

        // Product type

        if(productType == null)
        {

            // Without a product type no switch below can pick a branch, so start logs and returns
            // before touching the WebView.
            Log.e("WISWebView", "Product type is null");

            return;
        }


        // Serves only as the log tag for the checks below; for ordinals other than 1 and 2 it is
        // left null.
        String classTag = null;

        // Ordinal 1 is the brochure product, ordinal 2 the publication product
        switch(productType.ordinal())
        {
            case 1:
                classTag =  "WISBrochureProduct";
                break;

            case 2:
                classTag =  "WISPublicationProduct";
                break;
        }


        // WebView

        if(webView == null)
        {
            // A missing WebView or URL stops start before any interface object is created or any
            // setting is changed.
            Log.e(classTag, "WebView is null");
            return;
        }


        // URL

        if(url == null)
        {
            Log.e(classTag, "URL is null");
            return;
        }



        // Determine product type

        switch(productType.ordinal())
        {
            case 1:

                // A missing listener only logs and does not stop start; the steps after this
                // switch still run.
                if(brochureListeners == null)
                {
                    Log.e("WISBrochureProduct", "Listener is null");
                }
                else
                    {
                        // Create the brochure interfaces object
                        brochureInterfaces = new BrochureInterfaces();

                        // Set the listener relay interface
                        BrochureInterfaces.OnBrochureListener brochureListener = new BrochureListenerRelay(this);
                        // When the page calls openDocumentViewer, the call goes to this relay and
                        // then to brochureListeners.openBrochureViewer, which is looked up at that
                        // moment.
                        brochureInterfaces.setOnBrochureListener(brochureListener);
                    }
                break;


            case 2:

                if(publicationListeners == null)
                {
                    Log.e("WISPublicationProduct", "Listener is null");
                }
                else
                    {
                        // Create the publication interfaces object
                        publicationInterfaces = new PublicationInterfaces();

                        // Set the listener relay interface
                        PublicationInterfaces.OnPublicationListener publicationListener = new PublicationListenerRelay(this);
                        // Same chain as the brochure case, ending in publicationListeners.
                        publicationInterfaces.setOnPublicationListener(publicationListener);
                    }
                break;

        }


        // Setup JavaScript interfaces

        switch(productType.ordinal())
        {
            case 1:
                // Both products are exposed under the same name, so the page script uses one name
                // whichever object is registered. This happens before loadUrl because the WebView
                // injects the object into pages loaded after registration.
                webView.addJavascriptInterface(brochureInterfaces, "SollazoWebInterface");
                break;

            case 2:
                webView.addJavascriptInterface(publicationInterfaces, "SollazoWebInterface");
                break;
        }


        // Set a web view client to be able to catch and process errors

        webView.setWebViewClient(new WebViewErrorClient(this));


        // Determine the settings for the Web View

        WebSettings webViewSettings = webView.getSettings();

        // JavaScript must be on for the page to run and reach the registered object; the next
        // setting lets its script open windows without a user gesture.
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Sends a fixed user agent string instead of the WebView default.
        webViewSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.2; C1905 BuildRecyclerView/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");

        // Set the DOM storage to enabled so that local storage is available
        webViewSettings.setDomStorageEnabled(true);


        // Start loading the URL if online

        if(WISProductServices.isInternetOn(webView.getContext()))
        {
            // Loads only when WISProductServices.isInternetOn reports a connection; otherwise
            // start ends with everything configured but nothing loaded, and it does not retry.
            webView.loadUrl(url);
        }

    }


/*--------------------------------------------------------------------------------------------------------------------------------------*/

    public WISWebView url(@NonNull String url)
    {
        this.url = url;

        return this;
    }

    public WISWebView webView(@NonNull WebView webView)
    {
        // The WebView stays owned by the caller; start replaces its client, changes its settings
        // and adds a JavaScript interface.
        this.webView = webView;

        return this;
    }



/*--------------------------------------------------------------------------------------------------------------------------------------*/

    public interface OnBrochureListeners
    {
        /**
         * Callbacks the app supplies for the brochure product; BrochureListenerRelay calls them.
         */
        void openBrochureViewer(String catalogId, int brochureId, int pageId);
        void closeBrochureViewer();
        void openExternalWebBrowser(String url);
        void openInternalWebBrowser(String url);
    }

    /**
     * Callbacks the app supplies for the publication product; PublicationListenerRelay calls them.
     */
    public interface OnPublicationListeners
    {
        void openPublicationViewer(String catalogId, int publicationId, int pageId);
        void closePublicationViewer();
        void openExternalWebBrowser(String url);
        void openInternalWebBrowser(String url);
    }



/*--------------------------------------------------------------------------------------------------------------------------------------*/

    // Interface Objects

    public static class PublicationInterfaces
    {
        public interface OnPublicationListener
        {

            /**
             * Gets the page's string id and two ints in order, and the relay passes them on as
             * catalogId, publicationId and pageId.
             */
            void openPublicationViewer(String publicationId, int startPage, int catalogSystem);

            void closePublicationViewer();

            void openExternalWebBrowser(String url);

            void openInternalWebBrowser(String url);

        }

        /**
         * Public and settable; start sets it to a PublicationListenerRelay, and each
         * JavaScript-facing method ignores the call while it is null.
         */
        public OnPublicationListener onPublicationListener;
        // A function to allow setting the listener from outside this class
        void setOnPublicationListener(OnPublicationListener onPublicationListener) {
            this.onPublicationListener = onPublicationListener;
        }


        /**
         * The WebView calls this on its own background thread, not the main thread, so the whole
         * listener chain runs on that thread.
         */
        @JavascriptInterface
        public void openDocumentViewer(String publicationId, int startPage, int catalogSystem)
        {

            if (onPublicationListener != null) {
                onPublicationListener.openPublicationViewer(publicationId, startPage, catalogSystem);
            }

        }

        /**
         * The page uses the names openDocumentViewer and closeDocumentViewer for the viewer
         * callbacks of either product; the two browser methods keep the same names at every level.
         */
        @JavascriptInterface
        public void closeDocumentViewer()
        {

            if (onPublicationListener != null) {
                onPublicationListener.closePublicationViewer();
            }

        }

        @JavascriptInterface
        public void openExternalWebBrowser(String url)
        {

            if (onPublicationListener != null) {
                onPublicationListener.openExternalWebBrowser(url);
            }

        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url)
        {

            if (onPublicationListener != null) {
                onPublicationListener.openInternalWebBrowser(url);
            }

        }


    }


    public static class BrochureInterfaces
    {


        public interface OnBrochureListener
        {

            void openBrochureViewer(String brochureId, int startPage, int brochureSource);

            void closeBrochureViewer();

            void openExternalWebBrowser(String url);

            void openInternalWebBrowser(String url);

        }

        /**
         * Set by start to a BrochureListenerRelay; every method below checks it for null before
         * forwarding.
         */
        public OnBrochureListener onBrochureListener;
        // A function to allow setting the listener from outside this class
        void setOnBrochureListener(OnBrochureListener onBrochureListener) {
            this.onBrochureListener = onBrochureListener;
        }


        /**
         * Called from the page on a WebView background thread; the string id and the two ints
         * reach openBrochureViewer in the same order.
         */
        @JavascriptInterface
        public void openDocumentViewer(String brochureId, int startPage, int brochureSource)
        {

            if (onBrochureListener != null) {
                onBrochureListener.openBrochureViewer(brochureId, startPage, brochureSource);
            }

        }

        @JavascriptInterface
        public void closeDocumentViewer()
        {

            if (onBrochureListener != null) {
                onBrochureListener.closeBrochureViewer();
            }

        }

        @JavascriptInterface
        public void openExternalWebBrowser(String url)
        {

            if (onBrochureListener != null) {
                onBrochureListener.openExternalWebBrowser(url);
            }

        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url)
        {

            if (onBrochureListener != null) {
                onBrochureListener.openInternalWebBrowser(url);
            }

        }


    }



}
