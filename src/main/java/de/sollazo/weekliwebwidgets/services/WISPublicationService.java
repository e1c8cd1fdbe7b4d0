/*
 * Entry point for the publication product. getInstance records the publication product type in a
 * static field and returns a new service, which can open a saved document by index in a document
 * browser, list or delete offline publications, or create a builder for a widget or kiosk web
 * view. The builder collects an activity, web view, query string attribute, slot, config and
 * download configuration. execute then loads the publication settings from the bundled JSON,
 * copies the collected attributes into them, derives the product URL for the chosen view mode, and
 * starts a WISWebView whose page callbacks close the activity, open browsers or open the document
 * viewer.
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

public class WISPublicationService {

    /**
     * Static, so it is shared by every instance; getInstance resets it to the publication type on
     * each call, and documentWebView and offlineDocuments rely on that having happened.
     */
    private static WISDefinitions.ProductType productType;

    /**
     * getInstance
     */
    public static WISPublicationService getInstance() {

        productType = WISDefinitions.ProductType.WISProductTypePublication;

        return new WISPublicationService();
    }

    /**
     * documentWebView - load an offline or saved document in a web view instance
     *
     * @param activity An {@link FragmentActivity}
     * @param webView  An {@link WebView}
     * @param index    Index of the document
     */
    public void documentWebView(@NonNull FragmentActivity activity, @NonNull WebView webView, int index) {

        // Loads the stored document list for this product type and takes entry index; the cast
        // expects that entry to be a WISPublicationDocument.
        WISPublicationDocument publication = (WISPublicationDocument) WISProductServices.getProductDocument(activity, productType).get(index);

        if (publication == null)
            return;

        // Opens the saved document's HTML location in the document browser; catchOffline is left
        // at its default false, so start skips the connectivity check and loads directly.
        WISWebDocumentBrowser.getInstance()
                .activity(activity)
                .webView(webView)
                .url(publication.getHtmlLocation())
                .start();

    }

    /**
     * kiosk
     */
    public PublicationWebView kiosk() {

        // view mode 2: kiosk
        return new PublicationWebView(WISProductServices.KIOSK);
    }

    /**
     * offlineDocuments
     *
     * @param context {@link Context}
     */
    public ArrayList<WISPublicationDocument> offlineDocuments(@NonNull Context context) {

        // Copies the untyped result into a typed list; each element cast throws ClassCastException
        // if an element has another type.
        ArrayList<WISPublicationDocument> data = new ArrayList<>();
        ArrayList res = WISProductServices.offlineDocument(context, productType);

        for (Object i : res) {
            WISPublicationDocument publication = (WISPublicationDocument) i;
            data.add(publication);

        }

        return data;

    }

    /**
     * removeOfflineDocument
     *
     * @param context {@link Context}
     * @param id      Id of the document
     */
    public void removeOfflineDocument(@NonNull Context context, int id) {

        // Passes the publication type directly rather than the static field, so deletion works
        // even when getInstance was not used.
        WISProductServices.deleteProduct(context, WISDefinitions.ProductType.WISProductTypePublication, id);

    }

    /**
     * widget
     */
    public PublicationWebView widget() {

        // view mode 1: widget
        return new PublicationWebView(WISProductServices.WIDGET);
    }

    /**
     * PublicationWebView
     */
    public class PublicationWebView extends WISProductServices {

        public static final String LOG = "WISPublicationProduct";

        /**
         * Handed to the document viewer when the page asks to open a publication; it stays null
         * unless documentBrowserConf is called.
         */
        private WISDocumentBrowserConf browserConf;
        /**
         * WISProductServices.WIDGET or KIOSK, chosen by widget() or kiosk() and passed to
         * getProductURL when execute builds the URL.
         */
        private int viewMode;

        /**
         * Package-private, so code outside this package gets a builder only through widget() or
         * kiosk() on a service instance.
         */
        PublicationWebView(int viewMode) {

            this.viewMode = viewMode;
        }

        /**
         * activity
         *
         * @param activity An {@link Activity}
         */
        public PublicationWebView activity(@NonNull Activity activity) {

            this.activity = activity;
            // Besides storing the activity, this sets productType to the publication type, so
            // execute reads the publication section even if the type was not set earlier.
            productType = WISDefinitions.ProductType.WISProductTypePublication;

            return this;
        }

        /**
         * attrFromQueryString
         *
         * @param queryStringAttr Query string attribute
         */
        public PublicationWebView attrFromQueryString(@NonNull String queryStringAttr) {

            // Copied into the Publication settings by execute; if it is never set, execute only
            // logs that it is null.
            this.queryStringAttr = queryStringAttr;

            return this;
        }

        /**
         * config
         *
         * @param config Configuration for the publication
         */
        public PublicationWebView config(String config) {

            this.config = config;

            return this;
        }

        /**
         * documentBrowserConf
         *
         * @param browserConf Download interface configuration: {@link WISDocumentBrowserConf}
         */
        public PublicationWebView documentBrowserConf(WISDocumentBrowserConf browserConf) {

            this.browserConf = browserConf;

            return this;
        }

        /**
         * execute
         */
        public PublicationWebView execute() {

            /*
             * Check activity
             */
            if (activity == null) {

                // Without an activity neither the assets nor the page callbacks can work, so
                // execute returns before touching the web view.
                Log.e(LOG, "Activity is null");

                return this;
            }

            /*
             * Check queryStringAttr attribute
             */
            if (queryStringAttr == null)
                Log.i(LOG, "Query string attribute is null");

            /*
             * Check slot attribute
             */
            if (slot == null)
                Log.i(LOG, "Slot attribute is null");

            /*
             * Check config attribute
             */
            if (config == null)
                Log.i(LOG, "Config attribute is null");

            /*
             * Get publication from JSON file
             */
            WISProductTypeDocument service = new WISProductTypeDocument(activity, productType);
            // Reads the bundled settings again on every execute; with the publication type the
            // result is a Publication or, on any failure, a bare Object.
            Object document = service.getDocument();

            // This one test covers both the bare-Object failure value and a mismatched product
            // type; for example, a brochure type would yield a Brochure and stop here with this
            // log.
            if (!(document instanceof WISProductTypeDocument.Publication)) {

                Log.e(LOG, "Document is null");

                return this;
            }

            WISProductTypeDocument.Publication publication = (WISProductTypeDocument.Publication) document;

            /*
             * Add the attributes that were set
             */
            publication.setQueryStringAttr(queryStringAttr);
            // slot and config are copied even when null, since the checks above only log them.
            publication.setSlot(slot);
            publication.setConfig(config);

            /*
             * Set URL for application as a WebView or kiosk
             */
            String url = WISProductServices.getProductURL(productType, publication, viewMode);

            // The URL is checked before any web view work, so an invalid URL leaves the web view
            // untouched and appears in the error log.
            if (!WISProductServices.isValidUrl(url)) {

                Log.e(LOG, url + " is not a valid URL");

                return this;
            }

            /*
             * Start WebView
             */
            WISWebView
                    .getInstance()
                    .productType(productType)
                    .webView(webView)
                    .url(url)
                    .setPublicationListeners(new WISWebView.OnPublicationListeners() {

                        // Closing the viewer from the page finishes the whole hosting activity.
                        @Override
                        public void closePublicationViewer() {

                            activity.finish();

                        }

                        @Override
                        public void openExternalWebBrowser(String url) {

                            WISProductServices.openExternalWebBrowser(activity, url);

                        }

                        @Override
                        public void openInternalWebBrowser(String url) {

                            WISProductServices.openInternalWebBrowser(activity, url);

                        }

                        @Override
                        public void openPublicationViewer(String url, int months, int days) {

                            // The month and day counts from the page go to the document viewer
                            // together with browserConf, which may be null here.
                            WISProductServices.startWebDocumentActivity(activity, url, months, days, browserConf);

                        }
                    })
                    .start();

            // The builder is returned in every case, so the return value does not show whether the
            // web view was started.
            return this;
        }

        /**
         * slot
         *
         * @param slot Slot for the product
         */
        public PublicationWebView slot(String slot) {

            this.slot = slot;

            return this;
        }

        /**
         * WebView
         *
         * @param webView An {@link WebView}
         */
        public PublicationWebView webView(@NonNull WebView webView) {

            this.webView = webView;

            return this;
        }
    }
}
