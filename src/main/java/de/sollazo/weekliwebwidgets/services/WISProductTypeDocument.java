/*
 * Loads the product connection settings bundled with the app: getDocument reads the asset
 * sollazoServices.json as UTF-8 and parses it. It then picks the "brochure" or "publication"
 * object according to the product type given to the constructor and copies its apiKey, hostName,
 * widgetUrl and kioskUrl strings into a Brochure or Publication holder. Any read or parse failure
 * is printed and swallowed, so callers receive a bare Object instead and must test the result with
 * instanceof. The holders' query string attribute, slot, config and region are not read from the
 * file and stay null until a caller sets them.
 */
package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WISProductTypeDocument {

    /**
     * Used only to reach the app's assets in readServicesJson.
     */
    Activity activity;
    /**
     * Selects which JSON section getDocument reads and which holder type it builds.
     */
    private WISDefinitions.ProductType productType;


    /**
     * Only stores both values; nothing is read here, and each later call to getDocument reads and
     * parses the asset again.
     */
    public WISProductTypeDocument(@NonNull Activity activity, @NonNull WISDefinitions.ProductType productType){

        this.activity = activity;
        this.productType = productType;

    }

    /*
     * ------------------------------------------------------------------------------
     * Private methods
     * ------------------------------------------------------------------------------
     */

    private Brochure buildBrochure(JSONObject brochure) throws Exception {

        // getString throws when a key is missing, so one absent key makes getDocument fall back to
        // a bare Object rather than return a half-filled Brochure.
        Brochure brochureObj = new Brochure();
        brochureObj.setApiKey(brochure.getString("apiKey"));
        brochureObj.setHostName(brochure.getString("hostName"));
        brochureObj.setWidgetUrl(brochure.getString("widgetUrl"));
        brochureObj.setKioskUrl(brochure.getString("kioskUrl"));

        return brochureObj;

    }

    /**
     * Same mapping as buildBrochure for the publication section; Publication is an inner class, so
     * the instance is created through this document object.
     */
    private Publication buildPublication(JSONObject publication) throws Exception {

        Publication publicationObj = new Publication();
        publicationObj.setApiKey(publication.getString("apiKey"));
        publicationObj.setHostName(publication.getString("hostName"));
        publicationObj.setWidgetUrl(publication.getString("widgetUrl"));
        publicationObj.setKioskUrl(publication.getString("kioskUrl"));

        return publicationObj;

    }

    private String readServicesJson(){

        String jsonString;

        try {

            // The asset name is fixed; when the file is absent, open throws IOException, which is
            // caught below and turns into a null return.
            InputStream is = activity.getAssets().open("sollazoServices.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The bytes are decoded as UTF-8, so the asset must be stored in that encoding.
            jsonString = new String(buffer, "UTF-8");

            return jsonString;

        } catch (IOException ex) {
            ex.printStackTrace();

        }

        // Reached only after an IOException; getDocument treats null as no document.
        return null;

    }

    /*
     * ------------------------------------------------------------------------------
     * Public methods
     * ------------------------------------------------------------------------------
     */

    public Object getDocument(){

        // A bare Object is the failure value: it is neither a Brochure nor a Publication, so
        // callers detect failure with instanceof instead of a null check.
        Object serviceObject = new Object();

        try {

            String jsonString = readServicesJson();

            if (jsonString == null)
                return serviceObject;

            // The asset must hold one top-level object with "brochure" and "publication"
            // sub-objects, each carrying apiKey, hostName, widgetUrl and kioskUrl strings; a
            // missing section makes getJSONObject throw.
            JSONObject document = new JSONObject(jsonString);

            // Any other product type matches no case and leaves the bare Object in place.
            switch (productType){

                case WISProductTypeBrochure:
                    JSONObject brochure = document.getJSONObject("brochure");
                    serviceObject = buildBrochure(brochure);
                    break;

                case WISProductTypePublication:
                    JSONObject publication = document.getJSONObject("publication");
                    serviceObject = buildPublication(publication);
                    break;
            }

        } catch (JSONException e) {
            // Parse and missing-key failures end here or in the catch below; both only print the
            // stack trace, and the method still returns serviceObject.
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        }

        return serviceObject;

    }

    /*
     * ------------------------------------------------------------------------------
     * Classes
     * ------------------------------------------------------------------------------
     */

    public class Publication {
        /**
         * hostName: dein Hostname
         */
        private String hostName;
        /**
         * apiKey: dein apiKey
         */
        private String apiKey;
        /**
         * widgetUrl: Stelle, welche du zur Einbindung nutzen willst
         */
        private String widgetUrl;
        /**
         * kioskUrl: Stelle, welche den Kiosk beinhaltet
         */
        private String kioskUrl;
        /**
         * buildPublication does not fill these four fields; the publication web view sets
         * queryStringAttr, slot and config after getDocument and before the URL is built.
         */
        private String queryStringAttr;
        private String slot;
        private String config;
        private String region;

        public String getHostName() {
            return hostName;
        }
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }
        public String getApiKey() {
            return apiKey;
        }
        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
        public String getWidgetUrl() {
            return widgetUrl;
        }
        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }
        public String getKioskUrl() {
            return kioskUrl;
        }
        public void setKioskUrl(String kioskUrl) {
            this.kioskUrl = kioskUrl;
        }
        public String getQueryStringAttr() {
            return queryStringAttr;
        }
        public void setQueryStringAttr(String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
        }
        public String getSlot() {
            return slot;
        }
        public void setSlot(String slot) {
            this.slot = slot;
        }
        public String getConfig() {
            return config;
        }
        public void setConfig(String config) {
            this.config = config;
        }
        public String getRegion() {
            return region;
        }
        public void setRegion(String region) {
            this.region = region;
        }
    }

    /**
     * Same fields and accessors as Publication, filled from the "brochure" section when the
     * product type is the brochure one.
     */
    public class Brochure {
        /**
         * hostName: dein Hostname
         */
        private String hostName;
        /**
         * apiKey: dein apiKey
         */
        private String apiKey;
        /**
         * widgetUrl: Stelle, welche du zur Einbindung nutzen willst
         */
        private String widgetUrl;
        /**
         * kioskUrl: Stelle, welche den Kiosk beinhaltet
         */
        private String kioskUrl;
        /**
         * As in Publication, these four fields stay null unless a caller sets them after
         * getDocument.
         */
        private String queryStringAttr;
        private String slot;
        private String config;
        private String region;

        public String getHostName() {
            return hostName;
        }
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }
        public String getApiKey() {
            return apiKey;
        }
        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
        public String getWidgetUrl() {
            return widgetUrl;
        }
        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }
        public String getKioskUrl() {
            return kioskUrl;
        }
        public void setKioskUrl(String kioskUrl) {
            this.kioskUrl = kioskUrl;
        }
        public String getQueryStringAttr() {
            return queryStringAttr;
        }
        public void setQueryStringAttr(String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
        }
        public String getSlot() {
            return slot;
        }
        public void setSlot(String slot) {
            this.slot = slot;
        }
        public String getConfig() {
            return config;
        }
        public void setConfig(String config) {
            this.config = config;
        }
        public String getRegion() {
            return region;
        }
        public void setRegion(String region) {
            this.region = region;
        }
    }

}
