/*
 * Provides shared storage, URL and navigation helpers for brochure and publication products. Each
 * type keeps its data under the app's files directory in sollazo/<type>: one folder per document
 * id holds index.html, Pages and Resources, and an index.json maps id to document through Gson.
 * saveGetNewProduct parses a downloaded description, writes index.html and adds the index entry;
 * getUrls then lists the files to fetch into that folder. getProductDocument reads the index back,
 * and deleteProduct removes the folder and the entry; each index change rewrites the whole
 * index.json. The protected instance fields hold request settings for subclass builders.
 */
package de.sollazo.weekliwebwidgets.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.download.WISDownloaderConf;
import de.sollazo.weekliwebwidgets.download.WISFilesDownloader;
import de.sollazo.weekliwebwidgets.services.WISDefinitions.ProductType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WISProductServices {

    /**
     * Request settings filled in by subclass builders and read when the product URL is built.
     */
    protected Activity activity;
    protected WebView webView;
    protected WISDefinitions.ProductType productType;
    protected String queryStringAttr;
    protected String region;
    protected String slot;
    protected String config;

    /**
     * Mode codes for getProductURL; any other value leaves the URL empty.
     */
    protected static final int WIDGET = 1;
    protected static final int KIOSK = 2;

    /**
     * Flattens the index map to its values. The order follows HashMap iteration, and an empty
     * index gives an empty list.
     */
    protected static ArrayList<Object> offlineDocument(Context context, ProductType productType) {

        HashMap<Integer, Object> offlineDocuments = getProductDocument(context, productType);
        final ArrayList<Object> documents = new ArrayList<>();

        for (Map.Entry<Integer, Object> entry: offlineDocuments.entrySet()) {
            documents.add(entry.getValue());
        }
        return documents;
    }

    public static boolean isValidUrl(@NonNull String url) {
        // Delegates to URLUtil.isValidUrl, which checks the form of the string and does not try to
        // reach the address.
        return URLUtil.isValidUrl(url);
    }

    /**
     * Returns null for a null path or a missing file. Otherwise it reads the file in 8192-byte
     * chunks and encodes the bytes with Base64.DEFAULT, whose output contains line breaks. If a
     * read fails midway, the bytes gathered so far are still encoded.
     */
    public static String base64(String fileUrl) throws FileNotFoundException {
        if (fileUrl == null) { return null; }

        File file = new File(fileUrl);
        if (!file.exists()) { return null; }
        InputStream is = new FileInputStream(fileUrl);

        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while ((bytesRead = is.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
    }

    /**
     * A null context counts as online. Only connected networks whose type name is WIFI or MOBILE
     * count; any other network type alone yields false.
     */
    public static boolean isInternetOn(Context context) {
        if (context == null) { return true; }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        boolean wifiOn = false, mobileOn = false;

        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    wifiOn = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    mobileOn = true;
        }
        return wifiOn || mobileOn;
    }

    /**
     * The identifier selects the index entry, but the folder removed is named by that document's
     * own id; the two match for entries saved by saveGetNewProduct. The index is rewritten even
     * when nothing matched.
     */
    public static void deleteProduct(@NonNull Context context, @NonNull WISDefinitions.ProductType productType, int identifier) {
        HashMap<Integer, Object> productTypeDocument = getProductDocument(context, productType);
        switch (productType) {
            case WISProductTypeBrochure:
                WISBrochureDocument brochureDocument = (WISBrochureDocument) productTypeDocument.get(identifier);
                if (brochureDocument != null) {
                    int id = brochureDocument.getId();
                    String folder = getProductDir(context, productType) + "/" + id;
                    WISFilesDownloader.deleteDirectory(folder);
                }
                break;
            case WISProductTypePublication:
                WISPublicationDocument publicationDocument = (WISPublicationDocument) productTypeDocument.get(identifier);
                if (publicationDocument != null) {
                    int id = publicationDocument.getId();
                    String folder = getProductDir(context, productType) + "/" + id;
                    WISFilesDownloader.deleteDirectory(folder);
                }
                break;
        }
        productTypeDocument.remove(identifier);

        // Serializing the whole remaining map replaces index.json, so the file mirrors the map
        // read at the start of this method.
        Gson gson = new Gson();
        String jsonString = gson.toJson(productTypeDocument);

        String jsonFileName = getProductDir(context, productType) + "/" + "index.json";
        WISJsonServices.saveData(jsonString, jsonFileName);
    }

    /**
     * WISWebDocumentActivity reads these extra keys. The browser configuration travels as an
     * extra, so its class must stay Serializable or Parcelable for this putExtra call to compile.
     */
    public static void startWebDocumentActivity(@NonNull Activity activity, @NonNull String location, int identifier, int productTypeIndex, WISDocumentBrowserConf wisDocumentBrowserConf) {
        Intent i = new Intent(activity, WISWebDocumentActivity.class);
        i.putExtra("brochureUrlTag", location);
        i.putExtra("identifierTag", identifier);
        i.putExtra("productTypeTag", productTypeIndex);
        i.putExtra("documentBrowserConf", wisDocumentBrowserConf);
        activity.startActivity(i);
    }

    /**
     * Opens the URL in a Custom Tab with the builder's default settings.
     */
    public static void openInternalWebBrowser(@NonNull Activity activity, @NonNull String url) {
        CustomTabsIntent customTabsIntent = null;

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        customTabsIntent = builder.build();

        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }

    /**
     * Hands the URL to whatever app resolves ACTION_VIEW for its URI.
     */
    public static void openExternalWebBrowser(@NonNull Activity activity, @NonNull String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Looks up the index entry by identifier and rebuilds it as JSON; a JSONException is logged
     * and null is returned. An unknown identifier, or the publication type, gives an empty object
     * because buildJsonDocument fills only brochure entries.
     */
    public static JSONObject getJsonDocument(Context context, ProductType productType, int identifier) {

        HashMap<Integer, Object> productDocuments = getProductDocument(context, productType);
        Object o = productDocuments.get(identifier);
        JSONObject jsonObject = null;

        try {
            jsonObject = buildJsonDocument(o, productType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Reads <files>/sollazo/<type>/index.json. JSON object keys are strings, and Gson converts them
     * back to Integer ids. The value type is chosen per product, so entries come back as the
     * concrete document classes that callers cast to.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, Object> getProductDocument(Context context, ProductType productType) {
        // This is the same index file that saveGetNewProduct and deleteProduct write.
        String jsonData = WISJsonServices.getData(getProductDir(context, productType) + "/" + "index.json");
        Gson gson = new Gson();
        java.lang.reflect.Type hashMapType;

        switch (productType) {
            case WISProductTypeBrochure:
                hashMapType = new TypeToken<HashMap<Integer, WISBrochureDocument>>(){}.getType();
                break;
            case WISProductTypePublication:
                hashMapType = new TypeToken<HashMap<Integer, WISPublicationDocument>>(){}.getType();
                break;
            default:
                hashMapType = null;
        }

        // Gson returns null when the index text is null or empty, so a first run without an index
        // ends up with an empty map.
        HashMap<Integer, Object> documents = gson.fromJson(jsonData, hashMapType);
        if (documents == null) {
            documents = new HashMap<>();
        }

        return documents;
    }

    /**
     * Parses a downloaded document, writes its index.html and adds it to the index under its id.
     * Every listed key is required, because getInt/getString throw when a key is missing. On
     * success the typed document is returned. On a parse or write failure null is returned.
     */
    public static Object saveGetNewProduct(@NonNull Context context, @NonNull ProductType productType, @NonNull String jsonString) {

        // Loaded first so the new entry is merged into the existing index, which is rewritten in
        // full at the end.
        HashMap<Integer, Object> oldProductTypeDocument = getProductDocument(context, productType);
        Object newProductTypeDocument = null;
        WISBrochureDocument wisBrochureDocument = null;
        WISPublicationDocument wisPublicationDocument = null;

        switch (productType) {
            case WISProductTypeBrochure:

                try {
                    JSONObject json = new JSONObject(jsonString);
                    wisBrochureDocument = new WISBrochureDocument();
                    wisBrochureDocument.setId(json.getInt("id"));
                    wisBrochureDocument.setTitle(json.getString("title"));
                    wisBrochureDocument.setValidFrom(json.getString("validFrom"));
                    wisBrochureDocument.setValidTo(json.getString("validTo"));
                    wisBrochureDocument.setOnlineTo(json.getString("onlineTo"));
                    wisBrochureDocument.setNumberOfPages(json.getInt("numberOfPages"));
                    wisBrochureDocument.setDistributorName(json.getString("distributorName"));
                    wisBrochureDocument.setCoverImageURL(json.getString("coverImageURL"));
                    wisBrochureDocument.setHtml(json.getString("html"));

                    // The trailing slash lets Pages/ and Resources/ be appended directly; the html
                    // location points at the index.html written further down.
                    String brochureHtmlDir = getProductDir(context, productType) + "/" + wisBrochureDocument.getId() + "/";
                    wisBrochureDocument.setHtmlLocation("file:///" + brochureHtmlDir + "index.html");

                    JSONArray pages = json.getJSONArray("pages");
                    ArrayList<WISBrochureDocument.Pages> wisPagesList = new ArrayList<>();
                    for (int i = 0; i < pages.length(); i++) {
                        WISBrochureDocument.Pages wisPages = new WISBrochureDocument.Pages();
                        wisPages.setPageNum(pages.getJSONObject(i).getInt("page"));
                        wisPages.setUrl(pages.getJSONObject(i).getString("url"));
                        wisPages.setFileName(pages.getJSONObject(i).getString("fileName"));
                        // childPath throws JSONException for a file name that escapes Pages/, so
                        // the document fails like malformed JSON; for example, ../index.html
                        // resolves to the id folder and is refused.
                        wisPages.setImageLocal(childPath(brochureHtmlDir + "Pages/", wisPages.getFileName()));
                        wisPagesList.add(wisPages);
                    }

                    wisBrochureDocument.setPages(wisPagesList);

                    JSONArray resources = json.getJSONArray("resources");
                    ArrayList<WISBrochureDocument.Resources> wisResourcesList = new ArrayList<>();
                    for (int i = 0; i < resources.length(); i++) {
                        WISBrochureDocument.Resources wisResources = new WISBrochureDocument.Resources();
                        wisResources.setUrl(resources.getJSONObject(i).getString("url"));
                        wisResources.setFileName(resources.getJSONObject(i).getString("fileName"));
                        wisResources.setUrlLocal(childPath(brochureHtmlDir + "Resources/", wisResources.getFileName()));
                        wisResourcesList.add(wisResources);
                    }
                    wisBrochureDocument.setResources(wisResourcesList);

                    newProductTypeDocument = wisBrochureDocument;

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A null document here skips the file writes below. newProductTypeDocument was
                    // never set, so null is returned and the unchanged index is written back.
                    wisBrochureDocument = null;
                }
                break;
            case WISProductTypePublication:
                try {
                    JSONObject json = new JSONObject(jsonString);
                    wisPublicationDocument = new WISPublicationDocument();

                    wisPublicationDocument.setId(json.getInt("id"));
                    wisPublicationDocument.setTitle(json.getString("title"));
                    wisPublicationDocument.setOnlineFrom(json.getString("onlineFrom"));
                    wisPublicationDocument.setOnlineTo(json.getString("onlineTo"));
                    wisPublicationDocument.setNumberOfPages(json.getInt("numberOfPages"));
                    wisPublicationDocument.setCoverImageURL(json.getString("coverImageURL"));
                    wisPublicationDocument.setHtml(json.getString("html"));

                    String brochureHtmlDir = getProductDir(context, productType) + "/" + wisPublicationDocument.getId() + "/";
                    wisPublicationDocument.setHtmlLocation("file:///" + brochureHtmlDir + "index.html");

                    JSONArray pages = json.getJSONArray("pages");
                    ArrayList<WISPublicationDocument.Pages> wisPagesList = new ArrayList<>();
                    for (int i = 0; i < pages.length(); i++) {
                        WISPublicationDocument.Pages wisPages = new WISPublicationDocument.Pages();
                        wisPages.setPageNum(pages.getJSONObject(i).getInt("page"));
                        wisPages.setUrl(pages.getJSONObject(i).getString("url"));
                        wisPages.setFileName(pages.getJSONObject(i).getString("fileName"));
                        wisPages.setImageLocal(childPath(brochureHtmlDir + "Pages/", wisPages.getFileName()));
                        wisPagesList.add(wisPages);
                    }

                    wisPublicationDocument.setPages(wisPagesList);

                    JSONArray resources = json.getJSONArray("resources");
                    ArrayList<WISPublicationDocument.Resources> wisResourcesList = new ArrayList<>();
                    for (int i = 0; i < resources.length(); i++) {
                        WISPublicationDocument.Resources wisResources = new WISPublicationDocument.Resources();
                        wisResources.setUrl(resources.getJSONObject(i).getString("url"));
                        wisResources.setFileName(resources.getJSONObject(i).getString("fileName"));
                        wisResources.setUrlLocal(childPath(brochureHtmlDir + "Resources/", wisResources.getFileName()));
                        wisResourcesList.add(wisResources);
                    }
                    wisPublicationDocument.setResources(wisResourcesList);

                    newProductTypeDocument = wisPublicationDocument;

                } catch (JSONException e) {
                    e.printStackTrace();
                    wisPublicationDocument = null;
                }
                break;
        }

        // Only a successfully parsed document reaches these branches; a parse failure or the none
        // type skips both.
        if (wisBrochureDocument != null) {
            String folderPath = getProductDir(context, productType) + "/" + wisBrochureDocument.getId();

            // Create pages folder
            String createPath = folderPath + "/" + "Pages";
            // Created before index.html is written: mkdirs also creates the id folder, and
            // FileOutputStream cannot create a missing parent folder.
            ensureDirectory(createPath, productType);

            // Create resources folder
            createPath = folderPath + "/" + "Resources";
            ensureDirectory(createPath, productType);

            // Create new index.html file
            String fileName = "index.html";
            if (writeFile(folderPath, fileName, wisBrochureDocument.getHtml())) {
                Log.i("WISBrochureProduct", "index.html was successfully created.");
                // Cleared after writing so index.json does not store the page markup. The returned
                // object is the same instance, so callers also see an empty html.
                wisBrochureDocument.setHtml("");
                // Keyed by id, so saving an id that is already indexed replaces its entry.
                oldProductTypeDocument.put(wisBrochureDocument.getId(), newProductTypeDocument);
            } else {
                Log.e("WISBrochureProduct", "index.html was not created.");
                // On a write failure the folders stay, no index entry is added and null is
                // returned.
                newProductTypeDocument = null;
            }
        } else if (wisPublicationDocument != null) {
            // Same steps as the brochure branch, keyed by the publication id.
            String folderPath = getProductDir(context, productType) + "/" + wisPublicationDocument.getId();

            // Create pages folder
            String createPath = folderPath + "/" + "Pages";
            ensureDirectory(createPath, productType);

            // Create resources folder
            createPath = folderPath + "/" + "Resources";
            ensureDirectory(createPath, productType);

            // Create new index.html file
            String fileName = "index.html";
            if (writeFile(folderPath, fileName, wisPublicationDocument.getHtml())) {
                Log.i("WISBrochureProduct", "index.html was successfully created.");
                wisPublicationDocument.setHtml("");
                oldProductTypeDocument.put(wisPublicationDocument.getId(), newProductTypeDocument);
            } else {
                Log.e("WISBrochureProduct", "index.html was not created.");
                newProductTypeDocument = null;
            }
        }

        // Written in every case; after a failure the content equals what was read.
        Gson gson = new Gson();
        String oldJson = gson.toJson(oldProductTypeDocument);
        String jsonFileName = getProductDir(context, productType) + "/" + "index.json";
        WISJsonServices.saveData(oldJson, jsonFileName);

        return newProductTypeDocument;
    }

    /**
     * Builds the widget or kiosk address from the document's base URL and the builder values. For
     * a brochure widget with region R, slot S, config C, key K and attribute a=1, the result is
     * <widgetUrl>?region=R&slot=S&config=C&key=K&a=1. The publication widget omits the region, and
     * both kiosk forms keep only the region. An unknown type or mode leaves the result empty.
     */
    public static String getProductURL(ProductType productType, Object productTypeDocument, int attr_mode) {
        String url = "";
        String queryStrAttr;

        switch (productType) {
            case WISProductTypeBrochure:
                WISProductTypeDocument.Brochure wisBrochure = (WISProductTypeDocument.Brochure) productTypeDocument;
                switch (attr_mode) {
                    case WIDGET:
                        // The optional attribute is appended with its own & only when it is set,
                        // so a null attribute adds nothing.
                        queryStrAttr = wisBrochure.getQueryStringAttr() != null ? "&" + wisBrochure.getQueryStringAttr() : "";
                        url = wisBrochure.getWidgetUrl() + "?" + "region=" + wisBrochure.getRegion() + "&" + 
                                "slot=" + wisBrochure.getSlot() + "&" + 
                                "config=" + wisBrochure.getConfig() + "&" +
                                "key=" + wisBrochure.getApiKey() + queryStrAttr;
                        break;
                    case KIOSK:
                        queryStrAttr = wisBrochure.getQueryStringAttr() != null ? "&" + wisBrochure.getQueryStringAttr() : "";
                        url = wisBrochure.getKioskUrl() + "?" + "region=" + wisBrochure.getRegion() + queryStrAttr;
                        break;
                }
                break;
            case WISProductTypePublication:
                WISProductTypeDocument.Publication wisPublication = (WISProductTypeDocument.Publication) productTypeDocument;
                switch (attr_mode) {
                    case WIDGET:
                        queryStrAttr = wisPublication.getQueryStringAttr() != null ? "&" + wisPublication.getQueryStringAttr() : "";
                        url = wisPublication.getWidgetUrl() + "?slot=" + wisPublication.getSlot() + "&" + 
                                "config=" + wisPublication.getConfig() + "&" + 
                                "key=" + wisPublication.getApiKey() + queryStrAttr;
                        break;
                    case KIOSK:
                        queryStrAttr = wisPublication.getQueryStringAttr() != null ? "&" + wisPublication.getQueryStringAttr() : "";
                        url = wisPublication.getKioskUrl() + "?region=" + wisPublication.getRegion() + queryStrAttr;
                        break;
                }
                break;
        }

        // The server setting (system property dailynews.server) reaches https://HOST/PATH as
        // ${dailynews.server}/HOST/PATH.
        String server = System.getProperty("dailynews.server");
        // A URL that already starts with the server value is returned as is, so prefixes cannot
        // stack. Only an http or https scheme at the very start is replaced, and an empty URL
        // stays empty.
        return server == null || url.startsWith(server) ? url : url.replaceFirst("^https?://", server + "/");
    }

    /**
     * Produces one download entry per page, then one per resource, each aimed at the Pages/ or
     * Resources/ folder under the document id. For brochure id 12 with 3 pages and 2 resources
     * this gives 5 entries, the first 3 stored in .../brochure/12/Pages/. A null document gives an
     * empty list.
     */
    public static ArrayList<WISDownloaderConf> getUrls(Object document, ProductType productType, Context context) {
        ArrayList<WISDownloaderConf> urls = new ArrayList<>();

        if (document == null) return urls;

        String productDirectory = getProductDir(context, productType);
        String folderPath;

        switch (productType) {
            case WISProductTypeBrochure:
                WISBrochureDocument wisBrochureDocument = (WISBrochureDocument) document;
                folderPath = productDirectory + "/" + wisBrochureDocument.getId() + "/" ;
                for (WISBrochureDocument.Pages page : wisBrochureDocument.getPages()) {
                    WISDownloaderConf conf = new WISDownloaderConf();
                    conf.setUrl(page.getUrl());
                    conf.setStorageLocation(folderPath + "Pages/");
                    urls.add(conf);
                }

                for (WISBrochureDocument.Resources resource : wisBrochureDocument.getResources()) {
                    WISDownloaderConf conf = new WISDownloaderConf();
                    conf.setUrl(resource.getUrl());
                    conf.setStorageLocation(folderPath + "Resources/");
                    urls.add(conf);
                }
                break;
            case WISProductTypePublication:
                WISPublicationDocument wisPublicationDocument = (WISPublicationDocument) document;
                folderPath = productDirectory + "/" + wisPublicationDocument.getId() + "/" ;
                for (WISPublicationDocument.Pages page : wisPublicationDocument.getPages()) {
                    WISDownloaderConf conf = new WISDownloaderConf();
                    conf.setUrl(page.getUrl());
                    conf.setStorageLocation(folderPath + "Pages/");
                    urls.add(conf);
                }

                for (WISPublicationDocument.Resources resource : wisPublicationDocument.getResources()) {
                    WISDownloaderConf conf = new WISDownloaderConf();
                    conf.setUrl(resource.getUrl());
                    conf.setStorageLocation(folderPath + "Resources/");
                    urls.add(conf);
                }
                break;
        }

        return urls;
    }

    /**
     * Example: "<files>/sollazo/brochure". The per-document folders and index.json live below this
     * path.
     */
    public static String getProductDir(@NonNull Context context, @NonNull ProductType productType) {
        String productTypeDir = null;
        switch (productType) {
            case WISProductTypeBrochure:
                productTypeDir = "brochure";
                break;
            case WISProductTypePublication:
                productTypeDir = "publication";
                break;
        }
        // getFilesDir is the app's private internal storage, so the stored documents are removed
        // along with the app.
        return context.getFilesDir().getPath() + "/" + "sollazo" + "/" + productTypeDir;
    }

    // Private functions

    private static boolean writeFile(String path, String fileName, String content) {
        // True only when both the write and the close succeed. Any existing file is overwritten,
        // and the parent folder must already exist; otherwise FileNotFoundException is logged and
        // false is returned. getBytes uses the platform default charset, which is UTF-8 on
        // Android.
        boolean isCreated = false;
        File dir = new File(path, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dir);
            fos.write(content.getBytes());
            fos.close();
            isCreated = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Needed when write threw before the close above; closing a file stream a second time
            // has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isCreated;
    }

    /**
     * Only the brochure type is filled in; other types and a null document give an empty object.
     * The html, htmlLocation and resources fields are left out.
     */
    private static JSONObject buildJsonDocument(Object o, ProductType productType) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        switch (productType) {
            case WISProductTypeBrochure:
                WISBrochureDocument brochureDocument = (WISBrochureDocument) o;
                if (brochureDocument != null) {
                    jsonObject.put("id", brochureDocument.getId());
                    jsonObject.put("title", brochureDocument.getTitle());
                    jsonObject.put("validFrom", brochureDocument.getValidFrom());
                    jsonObject.put("validTo", brochureDocument.getValidTo());
                    jsonObject.put("onlineTo", brochureDocument.getOnlineTo());
                    jsonObject.put("numberOfPages", brochureDocument.getNumberOfPages());
                    jsonObject.put("distributorName", brochureDocument.getDistributorName());
                    jsonObject.put("coverImageURL", brochureDocument.getCoverImageURL());
                    // Pages go through Gson and back into a JSONArray so they nest as a JSON array
                    // rather than as a quoted string.
                    jsonObject.put("pages", new JSONArray(new Gson().toJson(brochureDocument.getPages())));
                }
                break;
        }
        return jsonObject;
    }

    /**
     * Compares canonical paths, so dot-dot segments and symbolic links are resolved before the
     * containment check. The separator added to the base stops a sibling such as Pages2/x from
     * passing as inside Pages. Returns the plain dir plus fileName, so dir must end with a
     * separator.
     */
    private static String childPath(String dir, String fileName) throws JSONException {
        File base = new File(dir);
        File child = new File(base, fileName);
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            if (!child.getCanonicalPath().startsWith(basePath)) {
                throw new JSONException("Invalid file name: " + fileName);
            }
        } catch (IOException e) {
            // Canonicalization errors are also reported as JSONException, so the caller's single
            // catch rejects the document.
            throw new JSONException("Invalid file name: " + fileName);
        }
        return dir + fileName;
    }

    /**
     * Existing folders are left alone. A mkdirs failure is only logged, and the writeFile that
     * follows then fails on its own.
     */
    private static void ensureDirectory(String path, ProductType productType) {
        File directory = new File(path);
        if (directory.exists()) return;

        if (!directory.mkdirs()) {
            switch (productType) {
                case WISProductTypeBrochure:
                    Log.e("WISBrochureProduct", "Directory: " + path + " was not created.");
                    break;
                case WISProductTypePublication:
                    Log.e("WISPublicationProduct", "Directory: " + path + " was not created.");
                    break;
            }
        }
    }
}
