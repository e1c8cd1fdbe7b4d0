package de.sollazo.weekliwebwidgets;

import de.sollazo.weekliwebwidgets.services.WISDefinitions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.services.WISBrochureDocument;
import de.sollazo.weekliwebwidgets.services.WISBrochureService;
import de.sollazo.weekliwebwidgets.services.WISPublicationService;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;
import de.sollazo.weekliwebwidgets.webViews.WISWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;
import stubserver.WisServer;

/**
 * The brochure widgets against the brochure host stand-in. The WebView runs no
 * JavaScript here, so each test calls the bridge as the served page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WISBrochureJobsTest {

    private String host;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        host = StubServers.start().url(WisServer.HOST);
        activity = Robolectric.setupActivity(FragmentActivity.class);
        // Robolectric's networks carry no type name; a device names them
        for (NetworkInfo info : activity.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    @Test
    public void widgetAndKioskPagesLoadWithRegionSlotConfigAndKey() throws Exception {
        WebView widget = new WebView(activity);
        WISBrochureService.getInstance().widget().activity(activity).webView(widget)
                .slot("kiosk").config("row").region("berlin").execute();
        String url = shadowOf(widget).getLastLoadedUrl();
        assertEquals(host + "/brochure/widget?region=berlin&slot=kiosk&config=row&key=dailynews-brochure-widget", url);
        String page = get(url);
        assertTrue(page.contains("/viewer/4711"));
        assertFalse(page.contains("/viewer/4712"));

        WebView kiosk = new WebView(activity);
        WISBrochureService.getInstance().kiosk().activity(activity).webView(kiosk).region("potsdam").execute();
        assertEquals(host + "/brochure/kiosk?region=potsdam", shadowOf(kiosk).getLastLoadedUrl());
        assertTrue(get(shadowOf(kiosk).getLastLoadedUrl()).contains("/viewer/4712"));

        WebView publication = new WebView(activity);
        WISPublicationService.getInstance().widget().activity(activity).webView(publication)
                .slot("kiosk").config("row").execute();
        assertEquals(host + "/publication/widget?slot=kiosk&config=row&key=dailynews-publication-widget",
                shadowOf(publication).getLastLoadedUrl());
        assertTrue(get(shadowOf(publication).getLastLoadedUrl()).contains("/viewer/815"));
    }

    @Test
    public void widgetOpensTheViewerWhichSharesOpensLinksAndCloses() throws Exception {
        WISWebDocumentActivity viewer = openViewer(4711);
        WebView webView = viewer.findViewById(R.id.wvWisDocument);
        assertEquals(host + "/viewer/4711", shadowOf(webView).getLastLoadedUrl());
        WISWebDocumentBrowser.BrochureViewInterfaces bridge = viewerBridge(webView);

        bridge.shareLink(host + "/viewer/4711", "Wochenangebote", null, 0f, 0f);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Wochenangebote " + host + "/viewer/4711", share.getStringExtra(Intent.EXTRA_TEXT));

        bridge.openExternalWebBrowser("https://www.dailynews.example/prospekte");
        Intent browser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.dailynews.example/prospekte", browser.getDataString());

        // a link to another site opens in the browser, not in the viewer with its bridge
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, host + "/viewer/4712"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.dailynews.example/prospekte"));
        assertEquals("https://www.dailynews.example/prospekte", shadowOf(viewer).getNextStartedActivity().getDataString());

        bridge.closeBrochureViewer();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void viewerOfflineShowsTheMessageAndClosesOnTap() {
        for (NetworkInfo info : activity.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        Intent intent = new Intent(activity, WISWebDocumentActivity.class).putExtra("brochureUrlTag", host + "/viewer/4711");
        WISWebDocumentActivity viewer = Robolectric.buildActivity(WISWebDocumentActivity.class, intent).setup().get();

        assertNull(shadowOf((WebView) viewer.findViewById(R.id.wvWisDocument)).getLastLoadedUrl());
        View error = viewer.findViewById(R.id.lyErrorCnt);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(viewer.getString(R.string.offline_message),
                ((TextView) viewer.findViewById(R.id.tvErrorText)).getText().toString());
        error.performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void downloadSavesPagesAndResourcesWithProgressAndCallsThePageBack() throws Exception {
        WISWebDocumentActivity viewer = openViewer(4711);
        WebView webView = viewer.findViewById(R.id.wvWisDocument);
        viewerBridge(webView).downloadDocument(get(host + "/document/4711.json"), 1);

        File dir = new File(viewer.getFilesDir(), "sollazo/brochure/4711");
        assertTrue(new String(Files.readAllBytes(new File(dir, "index.html").toPath()), StandardCharsets.UTF_8)
                .contains("<img src=\"Pages/3.png\">"));
        viewer.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("pbDialog");
        assertEquals("0 %", ((TextView) dialog.requireView().findViewById(R.id.tvDownloadProgress)).getText().toString());

        waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        assertEquals("javascript:SollazoWebInterface.documentDidFinishDownload(4711)", shadowOf(webView).getLastLoadedUrl());
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag("pbDialog"));
        assertArrayEquals(bytes(host + "/pages/4711/2.png"), Files.readAllBytes(new File(dir, "Pages/2.png").toPath()));
        assertArrayEquals(bytes(host + "/resources/viewer.css"), Files.readAllBytes(new File(dir, "Resources/viewer.css").toPath()));
        JSONObject index = new JSONObject(new String(Files.readAllBytes(
                new File(viewer.getFilesDir(), "sollazo/brochure/index.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("Wochenangebote", index.getJSONObject("4711").getString("title"));
        assertEquals("", index.getJSONObject("4711").getString("html"));
    }

    /** Seven files, five at a time: the first four are held, so the last three finish first. */
    @Test
    public void downloadProgressCountsTheFilesDoneWhenTheyFinishOutOfOrder() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('x');
            exchange.close();
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        try {
            WISWebDocumentActivity viewer = openViewer(4711);
            WebView webView = viewer.findViewById(R.id.wvWisDocument);
            JSONObject json = new JSONObject(get(host + "/document/4711.json"));
            JSONArray pages = new JSONArray();
            for (String url : new String[]{"a", "b", "c", "d", host + "/pages/4711/2.png", host + "/pages/4711/3.png"}) {
                String at = url.startsWith("http") ? url : "http://127.0.0.1:" + slow.getAddress().getPort() + "/" + url + ".png";
                pages.put(new JSONObject().put("page", pages.length() + 1).put("url", at).put("fileName", at.substring(at.lastIndexOf('/') + 1)));
            }
            viewerBridge(webView).downloadDocument(json.put("pages", pages).toString(), 1);
            viewer.getSupportFragmentManager().executePendingTransactions();
            TextView progress = ((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("pbDialog"))
                    .requireView().findViewById(R.id.tvDownloadProgress);

            waitFor(() -> progress.getText().toString().matches("42 %|100 %"));
            assertEquals("42 %", progress.getText().toString());
            release.countDown();
            waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
            assertEquals("javascript:SollazoWebInterface.documentDidFinishDownload(4711)", shadowOf(webView).getLastLoadedUrl());
        } finally {
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void cancelRemovesTheFolderAndTheIndexEntry() throws Exception {
        WISWebDocumentActivity viewer = openViewer(4711);
        WebView webView = viewer.findViewById(R.id.wvWisDocument);
        viewerBridge(webView).downloadDocument(get(host + "/document/4711.json"), 1);
        viewer.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("pbDialog");
        dialog.requireView().findViewById(R.id.tvDownloadCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(viewer.getFilesDir(), "sollazo/brochure/4711").exists());
        assertTrue(WISBrochureService.getInstance().offlineDocuments(viewer).isEmpty());
        assertEquals("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(4711,'"
                + viewer.getString(R.string.download_error) + "')", shadowOf(webView).getLastLoadedUrl());
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag("pbDialog"));
    }

    @Test
    public void aMissingPageFailsTheDownloadAndCleansUp() throws Exception {
        WISWebDocumentActivity viewer = openViewer(4711);
        WebView webView = viewer.findViewById(R.id.wvWisDocument);
        String json = get(host + "/document/4711.json").replace("/pages/4711/3.png", "/pages/4711/9.png");
        viewerBridge(webView).downloadDocument(json, 1);

        waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(4711,"));
        assertFalse(new File(viewer.getFilesDir(), "sollazo/brochure/4711").exists());
        assertTrue(WISBrochureService.getInstance().offlineDocuments(viewer).isEmpty());
    }

    @Test
    public void aDocumentThatCannotBeReadOrSavedIsNotDownloaded() throws Exception {
        WISWebDocumentActivity viewer = openViewer(4711);
        WebView webView = viewer.findViewById(R.id.wvWisDocument);
        String json = get(host + "/document/4711.json");
        // no id: the JSON does not parse into a document
        viewerBridge(webView).downloadDocument(new JSONObject(json).put("id", "x").toString(), 1);
        // index.html cannot be written where a file takes the place of the document's folder
        File brochures = new File(viewer.getFilesDir(), "sollazo/brochure");
        assertTrue(brochures.isDirectory() && new File(brochures, "4711").createNewFile());
        viewerBridge(webView).downloadDocument(json, 1);
        File publications = new File(viewer.getFilesDir(), "sollazo/publication");
        assertTrue(publications.mkdirs() && new File(publications, "815").createNewFile());
        viewerBridge(webView).downloadDocument(get(host + "/document/815.json"), 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(WISBrochureService.getInstance().offlineDocuments(viewer).isEmpty());
        assertTrue(WISPublicationService.getInstance().offlineDocuments(viewer).isEmpty());
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag("pbDialog"));
        assertEquals(host + "/viewer/4711", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void offlineDocumentGoesBackToThePageAndOpensFromTheArchiveList() throws Exception {
        WISWebDocumentActivity viewer = openViewer(4711);
        WebView webView = viewer.findViewById(R.id.wvWisDocument);
        WISWebDocumentBrowser.BrochureViewInterfaces bridge = viewerBridge(webView);
        bridge.downloadDocument(get(host + "/document/4711.json"), 1);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));

        bridge.offlineDocumentForIdentifier(4711, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Matcher call = Pattern.compile("javascript:SollazoWebInterface\\.setOfflineDocumentForIdentifier\\((.*), 4711\\)")
                .matcher(shadowOf(webView).getLastLoadedUrl());
        assertTrue(call.matches());
        JSONObject saved = new JSONObject(call.group(1));
        assertEquals("Markt am Platz", saved.getString("distributorName"));
        JSONArray pages = saved.getJSONArray("pages");
        assertEquals(3, pages.length());
        assertTrue(new File(pages.getJSONObject(0).getString("imageLocal")).isFile());
        bridge.offlineDocumentForIdentifier(4712, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:SollazoWebInterface.setOfflineDocumentForIdentifier(null, 4712)",
                shadowOf(webView).getLastLoadedUrl());

        List<WISBrochureDocument> archive = WISBrochureService.getInstance().offlineDocuments(viewer);
        assertEquals(1, archive.size());
        assertEquals(4711, archive.get(0).getId());
        // the archive opens it in the offline viewer, as ArchiveFragment's click does
        Intent open = new Intent(activity, com.obnomex.baseapp.view.SollazoOfflineViewerActivity.class)
                .putExtra("brochureIdTag", archive.get(0).getId())
                .putExtra("productTypeTag", WISDefinitions.ProductType.WISProductTypeBrochure.getValue());
        WebView offline = Robolectric.buildActivity(com.obnomex.baseapp.view.SollazoOfflineViewerActivity.class, open)
                .setup().get().findViewById(com.obnomex.baseapp.R.id.wvOfflineBrochure);
        String location = shadowOf(offline).getLastLoadedUrl();
        assertTrue(location.startsWith("file:///") && location.endsWith("/sollazo/brochure/4711/index.html"));
        assertTrue(new File(location.substring("file://".length())).isFile());
    }

    /** Loads the brochure widget and opens the document from it, as its page's link does. */
    private WISWebDocumentActivity openViewer(int id) throws Exception {
        WebView widget = new WebView(activity);
        WISBrochureService.getInstance().widget().activity(activity).webView(widget)
                .slot("kiosk").config("row").region(id == 4711 ? "berlin" : "potsdam").execute();
        Matcher link = Pattern.compile("openDocumentViewer\\('([^']*)', (\\d+), (\\d+)\\)")
                .matcher(get(shadowOf(widget).getLastLoadedUrl()));
        assertTrue(link.find());
        WISWebView.BrochureInterfaces bridge = (WISWebView.BrochureInterfaces) shadowOf(widget)
                .getJavascriptInterface("SollazoWebInterface");
        bridge.openDocumentViewer(link.group(1), Integer.parseInt(link.group(2)), Integer.parseInt(link.group(3)));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WISWebDocumentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(host + "/viewer/" + id, intent.getStringExtra("brochureUrlTag"));
        assertEquals(1, intent.getIntExtra("productTypeTag", 0));
        return Robolectric.buildActivity(WISWebDocumentActivity.class, intent).setup().get();
    }

    private static WISWebDocumentBrowser.BrochureViewInterfaces viewerBridge(WebView webView) {
        return (WISWebDocumentBrowser.BrochureViewInterfaces) shadowOf(webView).getJavascriptInterface("SollazoWebInterface");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static byte[] bytes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static String get(String url) throws Exception {
        return new String(bytes(url), StandardCharsets.UTF_8);
    }
}
