package com.obnomex.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * A small issue for the reader tests, written with pdfbox's own API: a title page, a text page,
 * a page with a crossword grid (7x5 cells, two of them black) and a double page, plus the rich
 * media file with one article on page 2.
 */
public class TestIssue {

    public static final float GRID_LEFT = 150, GRID_TOP = 300, CELL = 30;
    public static final int GRID_COLS = 7, GRID_ROWS = 5;

    public static File create(File dir) throws Exception {
        // pdfbox keeps its fonts in the assets; the test's own use of it needs them too
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        dir.mkdirs();
        File pdf = new File(dir, "issue.pdf");
        PDDocument doc = new PDDocument();

        PDPage title = new PDPage(new PDRectangle(595, 842));
        doc.addPage(title);
        PDPageContentStream cs = new PDPageContentStream(doc, title);
        cs.setNonStrokingColor(0, 0, 0);
        cs.addRect(50, 600, 495, 150);
        cs.fill();
        text(cs, 50, 500, 36, "Dailynews");
        cs.close();

        PDPage textPage = new PDPage(new PDRectangle(595, 842));
        doc.addPage(textPage);
        cs = new PDPageContentStream(doc, textPage);
        text(cs, 50, 780, 24, "Das Wetter");
        text(cs, 50, 740, 14, "Morgen scheint die Sonne im ganzen Land.");
        cs.close();

        PDPage cwPage = new PDPage(new PDRectangle(595, 842));
        doc.addPage(cwPage);
        cs = new PDPageContentStream(doc, cwPage);
        text(cs, 50, 780, 24, "Kreuzwortraetsel");
        cs.setNonStrokingColor(0, 0, 0);
        float top = 842 - GRID_TOP;
        for (int r = 0; r <= GRID_ROWS; r++) {
            cs.addRect(GRID_LEFT - 1, top - r * CELL - 1, GRID_COLS * CELL + 2, 2);
        }
        for (int c = 0; c <= GRID_COLS; c++) {
            cs.addRect(GRID_LEFT + c * CELL - 1, top - GRID_ROWS * CELL - 1, 2, GRID_ROWS * CELL + 2);
        }
        cs.addRect(GRID_LEFT + 2 * CELL, top - 2 * CELL, CELL, CELL);
        cs.addRect(GRID_LEFT + 4 * CELL, top - 4 * CELL, CELL, CELL);
        cs.fill();
        cs.close();

        PDPage spread = new PDPage(new PDRectangle(1190, 842));
        doc.addPage(spread);
        cs = new PDPageContentStream(doc, spread);
        text(cs, 50, 780, 24, "Doppelseite");
        cs.close();

        doc.save(pdf);
        doc.close();

        String media = "{\"pages\": 4, \"media\": [{\"media_type\": \"article_json\", \"page\": 2, "
                + "\"x\": 0.05, \"y\": 0.02, \"width\": 0.9, \"height\": 0.2, \"article_id\": \"77\", "
                + "\"article_rm_id\": 7, \"category\": \"Wetter\", "
                + "\"content\": {\"title\": \"Das Wetter\", \"body\": \"<p>Sonne im ganzen Land.</p>\"}}]}";
        FileOutputStream out = new FileOutputStream(new File(dir, "media.json"));
        out.write(media.getBytes(StandardCharsets.UTF_8));
        out.close();
        return pdf;
    }

    private static void text(PDPageContentStream cs, float x, float y, float size, String s) throws Exception {
        cs.beginText();
        cs.setFont(PDType1Font.HELVETICA, size);
        cs.newLineAtOffset(x, y);
        cs.showText(s);
        cs.endText();
    }

    /** Runs the main looper until the condition holds (work arrives from background threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Opens the reader with the opener's intent and waits until it can draw its pages. */
    public static ActivityController<PdfReaderActivity> openReader(Intent intent) throws Exception {
        final ActivityController<PdfReaderActivity> controller = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().getTileManager() != null;
            }
        });
        return controller;
    }
}
