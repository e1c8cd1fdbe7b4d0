/*
 * Serves brochure products: it hands out builders that load the online widget or kiosk page into a
 * WebView, lists and deletes brochures stored on the device, and opens a stored brochure's local
 * HTML. getInstance records the brochure product type in a static field, and offlineDocuments and
 * documentWebView read that field, so instances should come from getInstance. The nested builder
 * collects the activity, WebView and query values. Its execute method turns them into a URL
 * through WISProductServices and wires the WebView callbacks back to activities and browsers.
 */
package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;
import de.sollazo.weekliwebwidgets.webViews.WISWebView;

import java.util.ArrayList;

public class WISBrochureService {

    /**
     * Static, so it is shared by every instance; only getInstance assigns it, and always to the
     * brochure type.
     */
    private static WISDefinitions.ProductType currentProductType;

    /**
     * Returns a new instance on each call rather than a shared singleton, but also resets the
     * shared product type.
     */
    public static WISBrochureService getInstance() {
        WISBrochureService.currentProductType = WISDefinitions.ProductType.WISProductTypeBrochure;
        return new WISBrochureService();
    }

    /**
     * Builder in kiosk mode, whose URL carries only the region and the optional query string
     * attribute.
     */
    public BrochureWebView kiosk() {
        return new BrochureWebView(WISProductServices.KIOSK);
    }

    /**
     * Builder in widget mode, whose URL also carries slot, config and the API key.
     */
    public BrochureWebView widget() {
        return new BrochureWebView(WISProductServices.WIDGET);
    }

    /**
     * Copies the stored index values into a typed list. The cast holds because getProductDocument
     * deserializes brochure entries as WISBrochureDocument. An empty index gives an empty list;
     * otherwise the order follows HashMap iteration.
     */
    public ArrayList<WISBrochureDocument> offlineDocuments(@NonNull Context context) {
        ArrayList<Object> documents = WISProductServices.offlineDocument(context, currentProductType);
        ArrayList<WISBrochureDocument> brochureDocuments = new ArrayList<>();

        for (Object doc : documents ) {
            brochureDocuments.add((WISBrochureDocument) doc);
        }

        return brochureDocuments;
    }

    public void documentWebView(@NonNull FragmentActivity activity,
                                @NonNull WebView webView,
                                int identifier) {
        // The identifier is the index.json key, which saveGetNewProduct sets to the document id;
        // an unknown id yields null and the method does nothing.
        WISBrochureDocument document = (WISBrochureDocument) WISProductServices
                .getProductDocument(activity, currentProductType).get(identifier);
        if (document == null) { return; }

        // This is the file URL of the index.html written at download time, so the stored copy is
        // shown rather than the online widget.
        String htmlLocation = document.getHtmlLocation();
        WISWebDocumentBrowser.getInstance()
                .activity(activity)
                .webView(webView)
                .url(htmlLocation)
                .start();
    }

    /**
     * Deletes the brochure's folder and its index.json entry; an unknown identifier leaves the
     * files alone but the index is still rewritten.
     */
    public void removeOfflineDocument(@NonNull Context context, int identifier) {
        WISProductServices.deleteProduct(context, WISDefinitions.ProductType.WISProductTypeBrochure, identifier);
    }

    /**
     * Non-static inner builder that inherits the protected request fields from WISProductServices;
     * each setter returns this so calls chain up to execute.
     */
    public class BrochureWebView extends WISProductServices {

        public static final String LOG = "WISBrochureProduct";

        /**
         * Either WIDGET or KIOSK, fixed at construction; getProductURL uses it to pick the URL
         * shape.
         */
        private int mode;
        /**
         * The viewer callback reads this field only when it fires, so the value set last before
         * the user taps is the one passed on.
         */
        private WISDocumentBrowserConf browserConf;

        BrochureWebView(int mode) {
            this.mode = mode;
        }

        /**
         * Also sets productType, so this call is required; execute stops early when no activity
         * was given.
         */
        public BrochureWebView activity(@NonNull Activity activity) {
            this.activity = activity;
            this.productType = WISDefinitions.ProductType.WISProductTypeBrochure;
            return this;
        }

        public BrochureWebView webView(@NonNull WebView webView) {
            this.webView = webView;
            return this;
        }

        public BrochureWebView attrFromQueryString(@NonNull String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
            return this;
        }

        public BrochureWebView region(String region) {
            this.region = region;
            return this;
        }

        public BrochureWebView slot(String slot) {
            this.slot = slot;
            return this;
        }

        public BrochureWebView config(String config) {
            this.config = config;
            return this;
        }

        public BrochureWebView documentBrowserConf(WISDocumentBrowserConf wisDocumentBrowserConf) {
            this.browserConf = wisDocumentBrowserConf;
            return this;
        }

        /**
         * Every failure here is only logged, and this is returned either way, so callers cannot
         * tell success from the return value.
         */
        public BrochureWebView execute() {
            if (this.activity == null) {
                Log.e(LOG, "Activity is null" );
                return this;
            }

            // Execute non required validation
            if (this.queryStringAttr == null && this.mode == WIDGET)
                Log.i(LOG, "Query string attribute is null");

            // Missing region, slot or config only log at info level; getProductURL then
            // concatenates them as the text null.
            if (this.region == null) Log.i(LOG, "Region attribute is null");

            if (this.slot == null) Log.i(LOG, "Slot attribute is null");

            if (this.config == null) Log.i(LOG, "Config attribute is null");

            // Set brochure document
            WISProductTypeDocument.Brochure productDocument = null;

            // WISProductTypeDocument supplies the base URLs and API key; a failed cast leaves the
            // document null, and the null check below handles it.
            try {
                productDocument = (WISProductTypeDocument.Brochure) new WISProductTypeDocument(this.activity, this.productType).getDocument();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            if (productDocument == null) {
                Log.e(LOG, "Document is null");
                return this;
            }

            // Set default attributes
            productDocument.setQueryStringAttr(this.queryStringAttr);
            // These setters copy the builder values onto the document that getProductURL reads.
            productDocument.setRegion(this.region);
            productDocument.setSlot(this.slot);
            productDocument.setConfig(this.config);

            // Check if valid URL
            String url = WISProductServices.getProductURL(productType, productDocument, this.mode);
            // An empty URL, which getProductURL returns for an unknown mode, also fails this
            // check.
            if (!WISProductServices.isValidUrl(url)) {
                Log.e(LOG, url + " is not a valid URL");
                return this;
            }

            // Load url into web view
            WISWebView.getInstance()
                    .productType(productType)
                    .webView(this.webView)
                    .url(url)
                    .setBrochureListeners(new WISWebView.OnBrochureListeners() {
                        @Override
                        public void openBrochureViewer(String location, int identifier, int productTypeIndex) {
                            // Opens the document viewer activity for the tapped item, passing the
                            // configured browser settings along.
                            WISProductServices.startWebDocumentActivity(activity, location, identifier, productTypeIndex, browserConf);
                        }

                        @Override
                        public void openInternalWebBrowser(String url) {
                            // Null URLs from the page are ignored instead of being handed to
                            // Uri.parse.
                            if (url == null) {
                                return;
                            }
                            WISProductServices.openInternalWebBrowser(activity, url);
                        }

                        @Override
                        public void openExternalWebBrowser(String url) {
                            if (url == null) {
                                return;
                            }
                            WISProductServices.openExternalWebBrowser(activity, url);
                        }

                        @Override
                        public void closeBrochureViewer() {
                            // Finishes the activity that was given to activity(), read from the
                            // field at the moment the page asks to close.
                            activity.finish();
                        }

                    }).start();

            return this;
        }
    }

}
