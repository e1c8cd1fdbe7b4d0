package com.obnomex.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PTests;
import com.obnomex.p4p.TestP4PApp;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The HTML reader on an issue (the free demo) downloaded from the content server: one HTML page per issue page
 * with its articles, turned in the pager; preview mode stops at its last page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class HtmlIssueReaderActivityTest {

    private HtmlIssueReaderActivity open(int previewPages) {
        P4PTests.awaitInit();
        App app = App.get();
        new HtmlReader.Initializer(app, HtmlIssueReaderActivity.class).init();
        PdfDocument doc = app.getState().getPdfPlaces().findDocumentById(4001);
        app.downloadDoc(doc);
        P4PTests.await("issue download", () -> app.getZipDirForDoc(doc).getStatus() == ZipDir.STATUS_READY);

        assertTrue(HtmlIssueReaderActivity.open(app, doc, 0));
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (previewPages >= 0)
            intent.putExtra(HtmlReaderActivity.EXTRA_HTML_PREVIEW_MAX_PAGES, previewPages);
        ActivityController<HtmlIssueReaderActivity> controller = Robolectric.buildActivity(HtmlIssueReaderActivity.class, intent).setup();
        HtmlIssueReaderActivity reader = controller.get();
        P4PTests.await("issue loaded", () -> reader.getCurrentHtmlPagerAdapter() != null);
        return reader;
    }

    private static String shownHtml(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getTag().equals(pager.getCurrentItem()))
                return shadowOf((WebView) page).getLastLoadDataWithBaseURL().data;
        }
        throw new AssertionError("page not shown");
    }

    @Test
    public void opensAnIssueAndTurnsItsPages() {
        HtmlIssueReaderActivity reader = open(-1);
        ViewPager pager = reader.findViewById(R.id.htmlViewPager);
        assertEquals(2, reader.getCurrentHtmlPagerAdapter().getPageCount());
        assertTrue(shownHtml(pager).contains("So lesen Sie die digitale Zeitung"));

        pager.setCurrentItem(1);
        assertEquals(1, reader.getCurrentHtmlPagerAdapter().getCurrPageIdx());
        assertTrue(shownHtml(pager).contains("Ausgaben herunterladen"));

        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void previewModeOffersThePurchaseAfterItsPages() {
        HtmlIssueReaderActivity reader = open(1);
        ViewPager pager = reader.findViewById(R.id.htmlViewPager);
        pager.setCurrentItem(1);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void anIssueWithoutPageByPagePartsRequestsNoneWhenSwiped() {
        HtmlIssueReaderActivity reader = open(-1);
        ((ViewPager) reader.findViewById(R.id.htmlViewPager)).setCurrentItem(1);
        int asked = 0;
        for (Intent request; (request = shadowOf(App.get()).getNextStartedService()) != null; ) {
            if (!PdfPPDService.class.getName().equals(request.getComponent().getClassName()))
                continue;
            // the service as the system runs it: no part to fetch, it stops at once
            PdfPPDService service = Robolectric.buildService(PdfPPDService.class, request).create().startCommand(0, ++asked).get();
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
        assertEquals("the first page and the swipe", 2, asked);
    }

    @Test
    public void jumpingToAnotherIssueForgetsTheOldTemplatesAndPageStack() {
        HtmlIssueReaderActivity reader = open(-1);
        PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(4001);
        String dir = App.get().getZipDirForDoc(doc).getDir().getAbsolutePath();
        assertTrue(reader.jumpToDocument(doc.getGroupId(), doc.getId(), dir, "https://akamai.example/{page}.zip", "https://cdn.example/{page}.zip", false, doc.getName()));
        assertTrue(reader.jumpToDocument(doc.getGroupId(), doc.getId(), dir, "https://cdn.example/{page}.zip", doc.getName()));
        // what a recreated reader reads
        assertNull(reader.getIntent().getStringExtra("ppdAkamaiUrlTemplate"));

        P4PTests.await("issue loaded", () -> reader.getCurrentHtmlPagerAdapter() != null);
        reader.pushPagerAdapter(reader.mHtmlInterface.getMainAdapter(), 1);
        assertTrue(reader.jumpToDocument(doc));
        // the new issue is still loading: its pager has no adapter yet
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }
}
