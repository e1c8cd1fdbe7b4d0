package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.ContentServer;
import stubserver.StubServers;

/** The app loads the main JSON and the PDF places from the content server and posts evAppInitDone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class AppInitTest {

    @Test
    public void mainJsonAndPlacesLoadToInitDone() {
        AppState state = P4PTests.awaitInit();
        assertEquals(AppState.STATUS_OK, state.getStatusCode());
        assertEquals("4711", Settings.get().getAppId());
        assertEquals("17", C.get.COMPANY_ID);
        assertEquals("https://epaper.dailynews.example/p4p/articles", state.getMainJSON().getParameter("Articles"));
        assertEquals("apps@dailynews.example", state.getMainJSON().getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE));

        PdfPlaces places = state.getPdfPlaces();
        assertEquals(4, places.getGroups().size());
        PdfDocument doc = places.findDocumentById(1001);
        assertEquals("main", doc.getGroup().getProperties().getUniqueKey());
        assertEquals(TestP4PApp.servers.content.zipOf(1001).length, doc.getPdfSize());
        // the feed's relative URLs are taken relative to the feed; covers are loaded from this machine
        assertEquals("https://epaper.dailynews.example/p4p/zips/1001.zip", doc.getZipUrls()[0]);
        assertEquals(TestP4PApp.servers.url(ContentServer.HOST) + "/p4p/covers/1001_big.png", doc.getCoverUrl(true));

        List<PdfDocument> main = new ArrayList<>(places.findGroupById(10).getDocuments());
        Collections.shuffle(main);
        Collections.sort(main, PdfDocument.RELEASE_DATE_COMPARATOR);
        assertEquals(1001, main.get(0).getId());
        assertEquals(1003, main.get(2).getId());

        // loading again posts the new state as a re-init
        P4PTests.await("first init finished", () -> !App.get().mInitRunning.get());
        P4PTests.Recorder initDone = new P4PTests.Recorder(App.EV_APP_INIT_DONE);
        App.get().initApp(true);
        P4PTests.await("evAppInitDone", () -> initDone.count(App.EV_APP_INIT_DONE) == 1);
        assertEquals(AppState.STATUS_OK_REINIT, ((AppState) initDone.data.get(0)).getStatusCode());
        assertSame(initDone.data.get(0), App.get().getState());
    }

    @Test
    public void unreachableServerFallsBackToStoredCopyElseFails() throws Exception {
        P4PTests.awaitInit();
        P4PTests.await("first init finished", () -> !App.get().mInitRunning.get());
        String server = System.getProperty(StubServers.SETTING);
        int deadPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deadPort = s.getLocalPort();
        }
        P4PTests.Recorder initDone = new P4PTests.Recorder(App.EV_APP_INIT_DONE);
        try {
            System.setProperty(StubServers.SETTING, "http://127.0.0.1:" + deadPort);
            App.get().initApp(true);
            P4PTests.await("offline init", () -> initDone.count(App.EV_APP_INIT_DONE) == 1);
            AppState offline = (AppState) initDone.data.get(0);
            assertEquals(AppState.STATUS_OK_OFFLINE, offline.getStatusCode());
            assertNotNull(offline.getPdfPlaces().findDocumentById(3001));

            // without a stored copy the init fails, and the failure leaves the usable state in force
            assertTrue(new File(new File(App.get().getFilesDir(), "p4p"), "places.json").delete());
            P4PTests.await("init finished", () -> !App.get().mInitRunning.get());
            App.get().initApp(true);
            P4PTests.await("failed init", () -> initDone.count(App.EV_APP_INIT_DONE) == 2);
            assertEquals(AppState.STATUS_FAILED_SERVER, ((AppState) initDone.data.get(1)).getStatusCode());
            assertSame(offline, App.get().getState());
        } finally {
            System.setProperty(StubServers.SETTING, server);
        }
    }
}
