package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.obnomex.p4p.TestP4PApp;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfArticleViewActivityTest {

    private ActivityController<PdfReaderActivity> controller;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PdfReader.Initializer(app, PdfReaderActivity.class)
                .setPdfArticleViewActivityClass(PdfArticleViewActivity.class)
                .init();
        PdfMediaManager.init(new File(app.getFilesDir(), ".zips"));
        File pdf = TestIssue.create(new File(app.getFilesDir(), ".zips/1003"));
        controller = TestIssue.openReader(PdfReader.opener(app, pdf).getIntent());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void tapOnAnArticleOpensItInTheArticleViewWithItsFontSizes() throws Exception {
        PdfReaderActivity reader = controller.get();
        reader.selectLogicalPageIdx(new int[] { 1 }, false);
        shadowOf(Looper.getMainLooper()).idle();
        PdfView view = null;
        for (androidx.fragment.app.Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f instanceof PdfViewPageFragment && ((PdfViewPageFragment) f).getPageFragmentIdx() == 1) {
                view = ((PdfViewPageFragment) f).getPdfView();
            }
        }
        PdfRawPage page = view.getPages()[0];
        // the article covers 5..95 % of the width and 2..22 % of the height of page 2
        float x = (view.getWidth() - page.getZoomRect().width()) / 2f + page.getZoomRect().width() * 0.5f;
        float y = (view.getHeight() - page.getZoomRect().height()) / 2f + page.getZoomRect().height() * 0.1f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        Intent started = shadowOf(reader).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(PdfArticleViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra(PdfArticleViewActivity.EXTRA_SELECTED_MEDIA_IDX, -1));

        PdfArticleViewActivity av = Robolectric.buildActivity(PdfArticleViewActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, av.getArticles().size());
        WebView web = av.findViewById(R.id.pdfArticleFragmentWebView);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Das Wetter</h1>") && html.contains("<p>Sonne im ganzen Land.</p>"));
        assertTrue(html.contains("font-size: 100%"));

        av.findViewById(R.id.pdfArticleFontMax).performClick();
        html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("font-size: 120%"));
        av.findViewById(R.id.pdfArticleFontMin).performClick();
        av.findViewById(R.id.pdfArticleFontMin).performClick();
        av.findViewById(R.id.pdfArticleFontMin).performClick();
        // the smallest size is the floor
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("font-size: 80%"));
    }
}
