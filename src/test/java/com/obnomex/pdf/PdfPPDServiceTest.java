package com.obnomex.pdf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obnomex.p4p.App;
import com.obnomex.p4p.TestP4PApp;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.util.download.zip.ZipDlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubserver.PpdServer;
import stubserver.StubServers;

/** Page-by-page parts from the content server, taken up by the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfPPDServiceTest {

    private StubServers servers;
    private File pdf;
    private ActivityController<PdfReaderActivity> controller;
    private final PdfTileListener tileListener = new PdfTileListener() {
        public void onTileAvailable(PdfTile tile, boolean complete) {
        }
    };

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start();
        App app = App.get();
        new PdfReader.Initializer(app, PdfReaderActivity.class).init();
        PdfMediaManager.init(new File(app.getBaseStorageDir(), ".zips"));
        pdf = TestIssue.create(new File(app.getBaseStorageDir(), ".zips/1001"));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // the download manager lives on into the next test: its download must be over
        TestIssue.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ZipDlManager.get().getCurrDownload() == null;
            }
        });
    }

    /** The share of black pixels where the issue's title page has its black band. */
    private static double bandBlackShare(Bitmap b) {
        int black = 0, n = 0;
        for (int y = b.getHeight() * 13 / 100; y < b.getHeight() * 27 / 100; y += 2) {
            for (int x = b.getWidth() / 10; x < b.getWidth() * 9 / 10; x += 2, n++) {
                black += b.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        return (double) black / n;
    }

    /** Runs the service for the next request of this kind the app made. */
    private void runNextRequest(String action) {
        Intent request;
        do {
            request = shadowOf(App.get()).getNextStartedService();
            assertNotNull("no " + action, request);
        } while (!action.equals(request.getAction()));
        Robolectric.buildService(PdfPPDService.class, request).create().startCommand(0, 1);
    }

    @Test
    public void readerShowsThePagesPartOnceItIsDownloaded() throws Exception {
        String template = PpdServer.urlTemplate(servers, 1001);
        controller = TestIssue.openReader(PdfReader.opener(App.get(), pdf).setPageByPage(null, template, false).getIntent());
        final PdfReaderActivity reader = controller.get();
        final PPDCore core = (PPDCore) reader.getPdfLib();
        assertTrue(core.getPdfLibForPage(0) == core);
        // the first page, as the issue's PDF has it: a black band at the top
        final PdfRawPage page = reader.getAllPdfRawPages()[0];
        final PdfTileManager tm = reader.getTileManager();
        // the page's tile at the size the page is shown at, as its view asks for it
        TestIssue.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                PdfTileManager.Tile t = tm.requestFitPageTile(0, true, true, page.getFitWidth(), page.getFitHeight(), tileListener);
                return t != null && t.getBitmap() != null;
            }
        });
        assertTrue(bandBlackShare(tm.requestFitPageTile(0, false, false, page.getFitWidth(), page.getFitHeight(), null)
                .getBitmap()) > 0.95);

        runNextRequest(PdfPPDService.ACTION_DOWNLOAD_PAGES);
        TestIssue.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                PdfTileManager.Tile t = tm.requestFitPageTile(0, false, false, page.getFitWidth(), page.getFitHeight(), null);
                return t != null && t.getBitmap() != null && bandBlackShare(t.getBitmap()) < 0.5;
            }
        });
        assertTrue(servers.ppd.requests.contains("/ppd/1001/page_1.zip"));
        assertTrue(PPDCore.getPartFile(pdf.getParentFile(), 0).isFile());
        assertNotSame(core, core.getPdfLibForPage(0));
        assertTrue(core.getPdfLibForPage(0).getPageText(0).contains("Teil 1"));
        assertTrue(PdfPPDService.readyPages(pdf.getParentFile())[0]);
    }

    @Test
    public void aBrokenPartIsFetchedAgainAndAPageTheServerLacksIsLeft() throws Exception {
        File root = pdf.getParentFile();
        File broken = PPDCore.getPartFile(root, 1);
        broken.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(broken);
        out.write("<html>Fehler</html>".getBytes("UTF-8"));
        out.close();
        String template = PpdServer.urlTemplate(servers, 1001);

        PdfPPDService.requestVerifyAndDownloadPagePdfs(App.get(), root, null, template, false, false);
        runNextRequest(PdfPPDService.ACTION_VERIFY_PAGES);
        PdfPPDService.requestDownloadCurrentPages(App.get(), root, null, template, false, new int[] { 3 });
        runNextRequest(PdfPPDService.ACTION_DOWNLOAD_PAGES);
        final File part = broken;
        TestIssue.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PdfPPDService.isPdf(part);
            }
        });
        // issue 1001 has two pages on the server: page 4 is asked for and not found
        TestIssue.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return servers.ppd.requests.contains("/ppd/1001/page_4.zip");
            }
        });
        assertTrue(!PPDCore.getPartFile(root, 3).exists());
    }
}
