package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.pdf.PdfArticleViewActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The article view (swipe, font size, bookmark, share, back) and the bookmarked
 * article opened from the e-paper bookmarks without the reader.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleViewJobsTest extends AppTestBase {

    private ActivityController<PdfActivity> reader;
    private ActivityController<PdfArticleActivity> articles;

    @After
    public void closeViews() {
        if (articles != null && !articles.get().isDestroyed()) {
            articles.pause().stop().destroy();
        }
        if (reader != null && !reader.get().isDestroyed()) {
            reader.pause().stop().destroy();
        }
    }

    /** The newest issue in the reader, then its second article as a tap on the page opens it. */
    private PdfArticleActivity openSecondArticle() {
        startInEPaper();
        grantMainGroupAbo();
        RecyclerView kiosk = view(R.id.kioskRecyclerView);
        tap(kiosk, 1);
        awaitDownload(((com.obnomex.baseapp.view.DocumentHolder) kiosk.findViewHolderForAdapterPosition(1)).getDocumentItem().getDoc());
        tap(kiosk, 1);
        reader = Robolectric.buildActivity(PdfActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PdfActivity pdf = reader.get();
        // the reader has read the articles into its contents
        assertTrue(AppStart.idleUntil(() -> pdf.getResorts() != null && !pdf.getResorts().isEmpty(), 20_000));
        pdf.onPdfMediaClick(pdf.getPdfMediaForPage(0).subList(1, 2));
        articles = Robolectric.buildActivity(PdfArticleActivity.class, shadowOf(pdf).getNextStartedActivity()).setup();
        frames();
        return articles.get();
    }

    @Test
    public void articleViewSwipesSizesBookmarksSharesAndGoesBack() {
        PdfArticleActivity view = openSecondArticle();
        androidx.viewpager.widget.ViewPager pager = view.findViewById(R.id.pdfArticlePager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(view.buildArticleHtml(1, view.getFontSizeIdx()).contains("Stadtderby endet unentschieden"));
        pager.setCurrentItem(2);
        frames();
        assertEquals(2, pager.getCurrentItem());

        int size = view.getFontSizeIdx();
        view.layoutOnIncFontSize(null);
        assertEquals(size + 1, view.getFontSizeIdx());

        TextView bookmark = view.findViewById(R.id.pdfArticleBookmark);
        assertEquals("Merken", bookmark.getText().toString());
        bookmark.performClick();
        assertTrue(AppStart.idleUntil(() -> "Gemerkt".equals(bookmark.getText().toString()), 10_000));
        assertTrue(bookmark.isActivated());
        assertTrue(CloudBookmarksManager.get().hasAvBookmark(10, 1001, "1001-3"));

        view.findViewById(R.id.pdfArticleShare).performClick();
        Intent share = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        view.layoutOnBackBtn(null);
        assertTrue(view.isFinishing());
    }

    @Test
    public void bookmarkedArticleOpensFromTheEPaperBookmarksWithoutTheReader() {
        PdfArticleActivity view = openSecondArticle();
        TextView bookmark = view.findViewById(R.id.pdfArticleBookmark);
        bookmark.performClick();
        assertTrue(AppStart.idleUntil(() -> "Gemerkt".equals(bookmark.getText().toString()), 10_000));
        articles.pause().stop().destroy();
        reader.pause().stop().destroy();

        view(R.id.tabBookmarksBtn).performClick();
        RecyclerView list = view(R.id.bookmarksRecycler);
        assertTrue(AppStart.idleUntil(() -> {
            frames();
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        }, 20_000));
        tap(list, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfArticleActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(PdfArticleActivity.EXTRA_ARTICLE_BOOKMARKMODE, false));
    }

    @Test
    public void articleViewRestoredAfterTheSystemDestroyedItShowsTheContents() {
        PdfArticleActivity view = openSecondArticle();
        Intent intent = view.getIntent();
        Bundle state = new Bundle();
        // destroyed without a configuration change, then the user comes back
        articles.saveInstanceState(state).pause().stop().destroy();
        articles = Robolectric.buildActivity(PdfArticleActivity.class, intent).setup(state);
        frames();
        ExpandableListView resorts = articles.get().findViewById(R.id.pdf_reader_side_menu_resort_expandable_list_view);
        assertEquals(reader.get().getResorts().size(), resorts.getExpandableListAdapter().getGroupCount());
    }
}
