package com.obnomex.pdf.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.obnomex.p4p.TestP4PApp;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.TestIssue;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.interactive.android.CrosswordEditText;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.v1.CrosswordDetectorImplV1;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrosswordTest {

    private static final int CW_PAGE = 2;

    private Application app;
    private File pdf;
    private ActivityController<PdfReaderActivity> controller;
    private PdfReaderActivity reader;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new PdfReader.Initializer(app, PdfReaderActivity.class).init();
        PdfMediaManager.init(new File(app.getFilesDir(), ".zips"));
        pdf = TestIssue.create(new File(app.getFilesDir(), ".zips/1002"));
        controller = TestIssue.openReader(PdfReader.opener(app, pdf).getIntent());
        reader = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private Crossword awaitCrossword() throws Exception {
        TestIssue.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return InteractiveObjectsManager.get().getPage(CW_PAGE) != null;
            }
        });
        InteractiveObjectsManager.InteractivePage page = InteractiveObjectsManager.get().getPage(CW_PAGE);
        assertEquals(1, page.objects.size());
        return (Crossword) page.objects.get(0);
    }

    @Test
    public void crosswordOnDrawnGridIsFoundAndRoundTripsThroughJson() throws Exception {
        Crossword cw = awaitCrossword();
        Crossword.Cell[][] cells = cw.getCells();
        assertEquals(TestIssue.GRID_ROWS, cells.length);
        assertEquals(TestIssue.GRID_COLS, cells[0].length);
        assertEquals(Crossword.CELL_TYPE.INVALID, cells[1][2].getType());
        assertEquals(Crossword.CELL_TYPE.INVALID, cells[3][4].getType());
        assertEquals(Crossword.CELL_TYPE.EDITABLE, cells[0][0].getType());
        // in page points the grid starts at 150/300 with 30 pt cells (detected at 1000 px width)
        double scale = 595.0 / InteractiveObjectsManager.DETECTION_IMAGE_WIDTH;
        assertEquals(TestIssue.GRID_LEFT, cells[0][0].left() * scale, 2);
        assertEquals(TestIssue.GRID_TOP, cells[0][0].top() * scale, 2);
        assertEquals(TestIssue.CELL * TestIssue.GRID_COLS, cw.width() * scale, 4);
        // the words of the first row stop at the black cell in the second row's column 2
        assertEquals(7, cells[0][3].getHorizontalWord().length);
        assertEquals(2, cells[1][0].getHorizontalWord().length);
        assertEquals(4, cells[1][3].getHorizontalWord().length);

        cells[0][0].setContent("Q");
        InteractiveObjectsManager.get().markEditedCell(cells[0][0], null);
        InteractiveObjectsManager.get().markEditedCell(null, null);
        assertTrue(new File(pdf.getParentFile(), "interactive/page_" + CW_PAGE + ".json").isFile());

        // a new start reads shape and letters from the page's file
        InteractiveObjectsManager.get().setup(reader.getPdfLib(), pdf.getParentFile());
        Crossword again = awaitCrossword();
        assertEquals(cw.getHashString(), again.getHashString());
        assertEquals(cw.toJson().toString(), again.toJson().toString());
        assertEquals("Q", again.getCells()[0][0].getContent());
        assertNull(again.getCells()[0][1].getContent());
        assertSame(again.getCells()[0][0], again.getCells()[0][1].cellLeft());
    }

    @Test
    public void typingInATappedCellFillsItAndMovesToTheNextCell() throws Exception {
        reader.selectLogicalPageIdx(new int[] { CW_PAGE }, false);
        shadowOf(Looper.getMainLooper()).idle();
        final Crossword cw = awaitCrossword();
        PdfView view = null;
        for (androidx.fragment.app.Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f instanceof PdfViewPageFragment && ((PdfViewPageFragment) f).getPageFragmentIdx() == CW_PAGE) {
                view = ((PdfViewPageFragment) f).getPdfView();
            }
        }
        PdfRawPage page = view.getPages()[0];
        int zw = page.getZoomRect().width(), zh = page.getZoomRect().height();
        cw.setupScale(zw, zh);
        Crossword.Cell first = cw.getCells()[2][1];
        float x = (view.getWidth() - zw) / 2f + (first.scaledLeft() + first.scaledRight()) / 2f;
        float y = (view.getHeight() - zh) / 2f + (first.scaledTop() + first.scaledBottom()) / 2f;
        tap(view, x, y);

        assertSame(first, InteractiveObjectsManager.get().getEditedCell());
        assertEquals(Crossword.WORD_DIRECTION.HORIZONTAL, first.getCurrWordDirection());
        EditText input = findInput((ViewGroup) view.getParent());
        input.append("a");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("A", first.getContent());
        assertSame(first.cellRight(), InteractiveObjectsManager.get().getEditedCell());

        input.append("b");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("B", first.cellRight().getContent());
        assertSame(cw.getCells()[2][3], InteractiveObjectsManager.get().getEditedCell());
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static EditText findInput(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof CrosswordEditText) {
                return (EditText) g.getChildAt(i);
            }
        }
        throw new AssertionError("no crossword input");
    }

    /** A one-column strip of boxes left of a crossword, in the same band of scan points. */
    @Test
    public void crosswordRightOfABoxStripInTheSameBandIsFound() {
        int[][] img = blankPage();
        grid(img, 300, 300, 7, 5);
        grid(img, 40, 300, 1, 5);
        grid(img, 85, 300, 1, 5);
        List<InteractiveObject> found = new CrosswordDetectorImplV1(new DetectionParams())
                .detectObjects(img, new ArrayList<InteractiveObject>());
        assertEquals(1, found.size());
        assertEquals(5, ((Crossword) found.get(0)).getCells().length);
        assertEquals(7, ((Crossword) found.get(0)).getCells()[0].length);
    }

    /** A box holding a mark just up-left of its centre is no crossword cell. */
    @Test
    public void boxesWithAMarkUpLeftOfTheCentreAreNoCrossword() {
        int[][] img = blankPage();
        grid(img, 300, 300, 7, 5);
        float s = img[0].length / 595f;
        for (int r = 0; r < 5; r++)
            for (int c = 0; c < 7; c++)
                img[Math.round((315 + r * 30) * s) - 10][Math.round((315 + c * 30) * s) - 10] = 0;
        assertEquals(0, new CrosswordDetectorImplV1(new DetectionParams())
                .detectObjects(img, new ArrayList<InteractiveObject>()).size());
    }

    /** A white A4 page at the detection width. */
    private static int[][] blankPage() {
        int w = InteractiveObjectsManager.DETECTION_IMAGE_WIDTH, h = Math.round(w * 842f / 595f);
        int[][] img = new int[h][w];
        for (int[] row : img) Arrays.fill(row, 0xFFFFFF);
        return img;
    }

    /** Lines 2 pt wide around 30 pt cells, left/top in page points, drawn at the detection width. */
    private static void grid(int[][] img, float left, float top, int cols, int rows) {
        float s = img[0].length / 595f;
        for (int r = 0; r <= rows; r++) fill(img, s, left - 1, top + r * 30 - 1, cols * 30 + 2, 2);
        for (int c = 0; c <= cols; c++) fill(img, s, left + c * 30 - 1, top - 1, 2, rows * 30 + 2);
    }

    private static void fill(int[][] img, float s, float x, float y, float w, float h) {
        for (int py = 0; py < img.length; py++)
            for (int px = 0; px < img[0].length; px++) {
                float cx = (px + .5f) / s, cy = (py + .5f) / s;
                if (cx >= x && cx < x + w && cy >= y && cy < y + h) img[py][px] = 0;
            }
    }
}
