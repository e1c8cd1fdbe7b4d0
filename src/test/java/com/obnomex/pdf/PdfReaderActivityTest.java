package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obnomex.p4p.TestP4PApp;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReaderActivityTest {

    private Application app;
    private File pdf;
    private ActivityController<PdfReaderActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new PdfReader.Initializer(app, PdfReaderActivity.class)
                .setPdfArticleViewActivityClass(PdfArticleViewActivity.class)
                .init();
        PdfMediaManager.init(new File(app.getFilesDir(), ".zips"));
        pdf = TestIssue.create(new File(app.getFilesDir(), ".zips/1001"));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private PdfReaderActivity open() throws Exception {
        controller = TestIssue.openReader(PdfReader.opener(app, pdf.getParentFile()).setPdfDocumentIds(3, 1001, null).getIntent());
        return controller.get();
    }

    private static PdfTile awaitTile(final AtomicReference<PdfTile> ref) throws Exception {
        TestIssue.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ref.get() != null && ref.get().getBitmap() != null;
            }
        });
        return ref.get();
    }

    /**
     * A thumb comes back from the request once it is in the memory cache, else to the listener
     * of the latest request for it (the pages on screen ask for the same thumbs).
     */
    private static Bitmap awaitThumb(final PdfReaderActivity reader, final int rawIdx) throws Exception {
        final AtomicReference<PdfTile> ref = new AtomicReference<PdfTile>();
        final PdfTileListener listener = into(ref);
        TestIssue.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                PdfTile t = reader.getTileManager().requestThumbTile(rawIdx, listener);
                if (t != null) {
                    ref.set(t);
                }
                return ref.get() != null && ref.get().getBitmap() != null;
            }
        });
        return ref.get().getBitmap();
    }

    private static PdfTileListener into(final AtomicReference<PdfTile> ref) {
        return new PdfTileListener() {
            public void onTileAvailable(PdfTile tile, boolean complete) {
                ref.set(tile);
            }
        };
    }

    @Test
    public void opensIssueWithItsPagesAndRendersATile() throws Exception {
        PdfReaderActivity reader = open();
        PdfRawPage[] pages = reader.getAllPdfRawPages();
        assertEquals(4, pages.length);
        assertEquals(595, pages[0].getRawWidth());
        assertEquals(842, pages[0].getRawHeight());
        assertEquals(1190, pages[3].getRawWidth());
        assertTrue(pages[3].isDoublePage());
        // the spread holds logical pages 3 and 4 (numbers 4-5)
        assertArrayEquals(new int[] { 3, 4 }, pages[3].getLogicalPageIdx());
        assertEquals(3, reader.getPdfGroupId());
        assertEquals(1001, reader.getPdfIssueId());

        AtomicReference<PdfTile> ref = new AtomicReference<PdfTile>();
        reader.getTileManager().requestFitPageTile(0, true, true, 298, 421, into(ref));
        Bitmap bmp = awaitTile(ref).getBitmap();
        assertEquals(298, bmp.getWidth());
        // the title page's black band (PDF y 600..750 of 842) and its white margin
        assertEquals(Color.BLACK, bmp.getPixel(149, 80));
        assertEquals(Color.WHITE, bmp.getPixel(5, 5));
    }

    @Test
    public void portraitShowsOnePagePerPager() throws Exception {
        PdfReaderActivity reader = open();
        List<PdfViewPage> pages = reader.getPages();
        assertEquals(4, pages.size());
        assertArrayEquals(new int[] { 2 }, pages.get(2).getRawPageIdx());
        assertEquals(4, reader.mPager.getAdapter().getCount());

        assertTrue(reader.selectLogicalPageIdx(new int[] { 4 }, false));
        assertEquals(3, reader.mPager.getCurrentItem());
        assertArrayEquals(new int[] { 4, 5 }, reader.mCurrLogicalPagesNo);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTitleAloneThenSpreads() throws Exception {
        PdfReaderActivity reader = open();
        List<PdfViewPage> pages = reader.getPages();
        assertEquals(3, pages.size());
        assertArrayEquals(new int[] { 0 }, pages.get(0).getRawPageIdx());
        assertArrayEquals(new int[] { 1, 2 }, pages.get(1).getRawPageIdx());
        assertArrayEquals(new int[] { 3 }, pages.get(2).getRawPageIdx());
        assertArrayEquals(new int[] { 1, 2 }, pages.get(1).getLogicalPageIdx());

        assertTrue(reader.selectLogicalPageIdx(new int[] { 2 }, false));
        assertEquals(1, reader.mPager.getCurrentItem());
    }

    @Test
    public void thumbsComeFromTheDiskCacheTheSecondTime() throws Exception {
        PdfReaderActivity reader = open();
        Bitmap rendered = awaitThumb(reader, 1);
        assertEquals(reader.getPdfPageThumbHeight(), rendered.getHeight());
        PdfTileDiskCache cache = PdfTileDiskCache.getInstance(pdf.getParentFile());
        assertTrue(cache.hasTile(1));
        // A mark in the stored thumb shows where the second one comes from.
        Bitmap marked = rendered.copy(Bitmap.Config.ARGB_8888, true);
        marked.eraseColor(Color.RED);
        assertTrue(cache.saveTile(1, marked));
        controller.pause().stop().destroy();
        controller = null;

        reader = open();
        Bitmap second = awaitThumb(reader, 1);
        assertEquals(Color.RED, second.getPixel(second.getWidth() / 2, second.getHeight() / 2));
    }

    @Test
    public void textSearchFindsWordOnItsPageAndShowsIt() throws Exception {
        PdfReaderActivity reader = open();
        final AtomicReference<List<PdfTextSearchResult>> found = new AtomicReference<List<PdfTextSearchResult>>();
        reader.searchText("sonne", new PdfReaderActivity.TextSearchCallback() {
            public void onTextSearchFinished(String term, List<PdfTextSearchResult> results) {
                found.set(results);
            }
        });
        TestIssue.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return found.get() != null;
            }
        });
        assertEquals(1, found.get().size());
        PdfTextSearchResult hit = found.get().get(0);
        assertEquals(1, hit.getRawPage().getIdx());
        assertNotNull(reader.getTextSearch().getSelectedResult());
        assertEquals(1, reader.mPager.getCurrentItem());

        // the highlight lies on the word: "Sonne" is the 4th word of "Morgen scheint die Sonne ..."
        Bitmap b = Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        hit.draw(new android.graphics.Canvas(b), 595, 842, 0, 0);
        int y = 842 - 740 - 4;
        assertTrue(b.getPixel(50, y) == Color.WHITE && b.getPixel(180, y) != Color.WHITE);
    }

    @Test
    public void aFitTileRendersAgainOnEveryReRender() throws Exception {
        PdfReaderActivity reader = open();
        AtomicReference<PdfTile> ref = new AtomicReference<PdfTile>();
        PdfTileListener listener = into(ref);
        reader.getTileManager().requestFitPageTile(0, true, true, 298, 421, listener);
        PdfTileManager.Tile tile = (PdfTileManager.Tile) awaitTile(ref);
        for (int i = 0; i < 2; i++) {
            ref.set(null);
            reader.getTileManager().requestReRender(tile);
            assertSame(tile, awaitTile(ref));
        }
        // still the cached one
        assertSame(tile, reader.getTileManager().requestFitPageTile(0, true, true, 298, 421, listener));
    }
}
