package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** An issue zip from the content server to a ready zip dir, resumed after a cut, refused without access. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class IssueDownloadTest {

    @After
    public void resetServer() {
        TestP4PApp.servers.content.reset();
    }

    private static PdfDocument doc(int id) {
        return App.get().getState().getPdfPlaces().findDocumentById(id);
    }

    private static List<String> zipRequests() {
        return TestP4PApp.servers.content.zipRequests;
    }

    @Test
    public void downloadReachesReadyWithProgressEvents() {
        P4PTests.awaitInit();
        PdfDocument doc = doc(3001);
        ZipDir dir = App.get().getZipDirForDoc(doc);
        P4PTests.Recorder events = new P4PTests.Recorder(doc.getEvQueueZipDirEvent(), "evZipDirReady");
        int before = zipRequests().size();

        App.get().downloadDoc(doc);
        P4PTests.await("evZipDirReady", () -> events.count("evZipDirReady") == 1);

        assertEquals(3, dir.getStatus());
        assertTrue(events.count(doc.getEvQueueZipDirEvent()) >= 2);
        assertTrue(new File(dir.getDir(), "3001.pdf").length() > 0);
        assertTrue(new File(dir.getDir(), "media.json").isFile());
        assertTrue(new File(dir.getDir(), "images/3001-1.png").isFile());
        // the issue is archived and a secure download names the device
        assertEquals(3001, App.get().archive().getDocument(3001).getId());
        String request = zipRequests().get(before);
        assertTrue(request, request.contains("UDID=" + Settings.get().getUDID()) && request.contains("APPID=4711"));
    }

    @Test
    public void cutDownloadResumesWithRange() {
        P4PTests.awaitInit();
        PdfDocument doc = doc(4001);
        ZipDir dir = App.get().getZipDirForDoc(doc);
        P4PTests.Recorder ready = new P4PTests.Recorder("evZipDirReady");
        int before = zipRequests().size();
        TestP4PApp.servers.content.cutNextZipAfter(700);

        App.get().downloadDoc(doc);
        P4PTests.await("evZipDirReady", () -> ready.count("evZipDirReady") == 1);

        assertEquals(3, dir.getStatus());
        List<String> requests = zipRequests().subList(before, zipRequests().size());
        assertEquals(requests.toString(), 2, requests.size());
        assertTrue(requests.get(1), requests.get(1).endsWith("range=bytes=700-"));
        assertTrue(new File(dir.getDir(), "4001.pdf").length() > 0);
    }

    @Test
    public void noAccessIsAnswered204UntilAnAboIsReported() {
        P4PTests.awaitInit();
        PdfDocument doc = doc(1002);
        ZipDir dir = App.get().getZipDirForDoc(doc);
        P4PTests.Recorder events = new P4PTests.Recorder("evZipDirDlError", "evZipDirReady");

        App.get().downloadDoc(doc);
        P4PTests.await("evZipDirDlError", () -> events.count("evZipDirDlError") == 1);
        assertNotEquals(3, dir.getStatus());
        assertFalse(new File(dir.getDir(), "1002.pdf").exists());

        ExternalAbo.reportAboStatusToP4P(new int[]{10}, "dailynews.abo.monthly", true);
        P4PTests.await("abo reported", () -> !TestP4PApp.servers.content.aboReports.isEmpty());
        App.get().downloadDoc(doc);
        P4PTests.await("evZipDirReady", () -> events.count("evZipDirReady") == 1);
        assertEquals(3, dir.getStatus());
    }
}
