package com.obnomex.p4p.pdfmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.baseapp.logic.LocalArticleSearchManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PTests;
import com.obnomex.p4p.TestP4PApp;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rich media of a downloaded issue: a page's articles with their rects. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class PdfMediaTest {

	@Test
	public void pageMediaOfADownloadedIssueAreArticlesWithTheirRects() {
		App app = started();
		PdfMediaManager.init(new File(app.getExternalFilesDir(null), ".zips"));
		PdfDocument doc = app.getState().getPdfPlaces().findDocumentById(3001);
		assertNull("not downloaded yet", PdfMediaManager.get().getMedia(doc));
		app.downloadDoc(doc);
		P4PTests.await("issue download", () -> app.getZipDirForDoc(doc).getStatus() == ZipDir.STATUS_READY);

		PdfMedia media = PdfMediaManager.get().getMedia(doc);
		assertEquals(2, media.getPagesCount());
		List<PdfMedia.PdfMediaItem> page = media.getMediaForPage(0);
		assertEquals(1, page.size());
		PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) page.get(0);
		assertEquals("3001-1", article.getArticleStringId());
		assertEquals(1, article.getArticleRmId());
		assertEquals(3001, article.getDocumentId());
		assertEquals(1, article.getPageNo());
		assertEquals("Frische Erdbeeren im Angebot", article.getContent("title"));
		assertNull(article.getContent("subtitle"));
		assertEquals("Angebote", article.getItemJsonObject().optString("category"));
		assertEquals("Angebote", article.getResort());

		// x 0.06, y 0.08, width 0.88, height 0.4 of a 1000 x 2000 page
		RectF onPage = article.getOnPageRect(1000, 2000);
		assertRect(60, 160, 940, 960, onPage);
		assertRect(60, 160, 500, 500, article.getOnScreenRect(onPage, new Rect(0, 0, 500, 500)));
		assertTrue(article.getOnScreenRect(onPage, new Rect(0, 1000, 500, 1500)).isEmpty());
		assertNull(media.getMediaForPage(2));

		// the reader's search in the issue runs over these articles
		List<PdfMedia.PdfArticleJson> all = new ArrayList<>();
		for (int p = 0; p < media.getPagesCount(); p++) {
			for (PdfMedia.PdfMediaItem item : media.getMediaForPage(p)) {
				all.add((PdfMedia.PdfArticleJson) item);
			}
		}
		LocalArticleSearchManager.INSTANCE.init(all);
		List<PdfMedia.PdfArticleJson> hits = LocalArticleSearchManager.INSTANCE.performSearch("gartenmöbel");
		assertEquals(1, hits.size());
		assertEquals(2, hits.get(0).getArticleRmId());
	}

	private static void assertRect(float left, float top, float right, float bottom, RectF r) {
		assertEquals(left, r.left, 0.01f);
		assertEquals(top, r.top, 0.01f);
		assertEquals(right, r.right, 0.01f);
		assertEquals(bottom, r.bottom, 0.01f);
	}

	private static App started() {
		assertTrue("app init", P4PTests.awaitInit().isOk());
		return App.get();
	}
}
