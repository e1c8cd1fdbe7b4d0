package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A downloaded issue stays in the merged lists after the feed drops it, until the archive deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class ArchiveTest {

    @After
    public void resetServer() {
        TestP4PApp.servers.content.reset();
    }

    private static List<Integer> ids(List<PdfDocumentArchived> docs) {
        List<Integer> ids = new ArrayList<>();
        for (PdfDocument d : docs)
            ids.add(d.getId());
        return ids;
    }

    private static void reinit() {
        P4PTests.await("init finished", () -> !App.get().mInitRunning.get());
        P4PTests.Recorder initDone = new P4PTests.Recorder(App.EV_APP_INIT_DONE);
        App.get().initApp(true);
        P4PTests.await("evAppInitDone", () -> initDone.count(App.EV_APP_INIT_DONE) == 1);
    }

    @Test
    public void archivedIssueIsMergedUntilDeleted() {
        P4PTests.awaitInit();
        ArchiveModel archive = App.get().archive();
        PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(3001);
        ZipDir dir = App.get().getZipDirForDoc(doc);
        P4PTests.Recorder events = new P4PTests.Recorder("evZipDirReady", ArchiveDeleteTask.EV_ARCHIVE_DELETE_TASK_DONE);
        App.get().downloadDoc(doc);
        P4PTests.await("evZipDirReady", () -> events.count("evZipDirReady") == 1);

        // the server changes the issue, then drops it from the feed
        TestP4PApp.servers.content.updateDocument(3001, "2025-03-15 09:00:00");
        reinit();
        assertTrue(archive.getArchivedDoc(App.get().getState().getPdfPlaces().findDocumentById(3001)).isUpdated());
        TestP4PApp.servers.content.removeDocument(3001);
        reinit();
        PdfGroup group = App.get().getState().getPdfPlaces().findGroupById(30);
        assertTrue(group.getDocuments().isEmpty());
        assertEquals(Collections.singletonList(3001), ids(archive.getDocumentsMerged(group, group.getDocuments(), true, null)));
        assertTrue(archive.getDocumentsMerged(group, group.getDocuments(), false, null).isEmpty());
        List<PdfDocumentArchived> all = archive.getDocumentsMerged(App.get().getState().getPdfPlaces().getAllDocs(), true, PdfDocument.RELEASE_DATE_COMPARATOR);
        assertEquals(6, all.size());
        assertTrue(ids(all).contains(3001));

        new ArchiveDeleteTask(Collections.singletonList(archive.getDocument(3001)), null).execute();
        P4PTests.await("evArchivDeleteTaskDone", () -> events.count(ArchiveDeleteTask.EV_ARCHIVE_DELETE_TASK_DONE) == 1);
        assertNull(archive.getDocument(3001));
        assertTrue(archive.getDocumentsMerged(group, group.getDocuments(), true, null).isEmpty());
        assertEquals(0, dir.getStatus());
        assertFalse(dir.getDir().exists());
    }

    @Test
    public void downloadedIssuesMoveWithTheChosenStorage() {
        P4PTests.awaitInit();
        PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(4001);
        P4PTests.Recorder ready = new P4PTests.Recorder("evZipDirReady");
        App.get().downloadDoc(doc);
        P4PTests.await("evZipDirReady", () -> ready.count("evZipDirReady") == 1);
        File before = App.get().getZipDirForDoc(doc).getDir();

        P4PStorageManager storages = P4PStorageManager.get();
        assertTrue(storages.multipleFileStorageOptionsAvailable());
        P4PStorageManager.Storage internal = null;
        for (P4PStorageManager.Storage s : storages.getAvailableFileStorages(true))
            if (s.isInternal())
                internal = s;
        assertTrue(storages.moveToStorage(internal));

        assertEquals(internal.getRootDir(), storages.getSelectedStorage().getRootDir());
        ZipDir moved = App.get().getZipDirForDoc(doc);
        assertTrue(moved.getDir().getPath().startsWith(internal.getRootDir().getPath()));
        assertEquals(3, moved.getStatus());
        assertTrue(new File(moved.getDir(), "4001.pdf").isFile());
        assertFalse(before.exists());
    }
}
