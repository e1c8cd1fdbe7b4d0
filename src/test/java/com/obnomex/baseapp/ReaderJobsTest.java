package com.obnomex.baseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.ads.AdPageGoogleFragment;
import com.obnomex.baseapp.model.KioskModel;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.MerkzettelManager;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.pdf.PdfTile;
import com.obnomex.pdf.engine.PdfViewPage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/** An issue from the kiosk in the reader, its thumbs, contents, search and articles. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobsTest extends AppTestBase {

    private ActivityController<PdfActivity> readerController;

    /** Downloads the kiosk's issue at position (with an abo) and opens it as a second tap does. */
    private PdfActivity openFromKiosk(int position) {
        startInEPaper();
        grantMainGroupAbo();
        RecyclerView kiosk = view(R.id.kioskRecyclerView);
        tap(kiosk, position);
        awaitDownload(((com.obnomex.baseapp.view.DocumentHolder) kiosk.findViewHolderForAdapterPosition(position))
                .getDocumentItem().getDoc());
        tap(kiosk, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        readerController = Robolectric.buildActivity(PdfActivity.class, intent).setup();
        PdfActivity reader = readerController.get();
        assertTrue(AppStart.idleUntil(() -> reader.getTileManager() != null, 20_000));
        frames();
        return reader;
    }

    @After
    public void closeReader() {
        if (readerController != null && !readerController.get().isDestroyed()) {
            readerController.pause().stop().destroy();
        }
    }

    @Test
    public void readerShowsTheIssuesPagesRenderedWithAnAdPageInPortrait() {
        // the second issue: four pages
        PdfActivity reader = openFromKiosk(4);
        assertEquals(4, reader.getAllPdfRawPages().length);
        // the ad slot 3 of AdConfig comes between the third and fourth page
        assertEquals(5, reader.getPages().size());
        PdfViewPage ad = reader.getPages().get(3);
        assertTrue(ad.isCustomPage());
        assertEquals(Integer.valueOf(3), ad.getCustomPageData());

        AtomicReference<PdfTile> tile = new AtomicReference<>();
        reader.getTileManager().requestFitPageTile(0, true, true, 200, 283, (t, complete) -> tile.set(t));
        assertTrue(AppStart.idleUntil(() -> tile.get() != null && tile.get().getBitmap() != null, 20_000));
        Bitmap page = tile.get().getBitmap();
        assertEquals(Color.WHITE, page.getPixel(2, 2));

        reader.selectLogicalPageIdx(new int[]{3}, false);
        frames();
        assertArrayEquals(new int[]{3}, reader.getCurrRawPageIdx());
        AdPageGoogleFragment shown = null;
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f instanceof AdPageGoogleFragment) {
                shown = (AdPageGoogleFragment) f;
            }
        }
        // the ad stand-in's placeholder
        ArrayList<View> placeholder = new ArrayList<>();
        shown.getView().findViewsWithText(placeholder, "Ad", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, placeholder.size());
    }

    @Test
    public void thumbsOverlayJumpsToAPage() {
        PdfActivity reader = openFromKiosk(1);
        View overlay = reader.getOverlayView();
        overlay.findViewById(R.id.pdfOverlayBottomBarLayout).performClick();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.pdfOverlayThumbLayout).getVisibility());
        GridView thumbs = overlay.findViewById(R.id.pdfOverlayThumbsList);
        frames();
        assertEquals(2, thumbs.getAdapter().getCount());
        thumbs.performItemClick(thumbs.getChildAt(1), 1, 0);
        assertArrayEquals(new int[]{1}, reader.getCurrRawPageIdx());
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.pdfOverlayThumbLayout).getVisibility());
    }

    @Test
    public void theThumbOfABookmarkedArticlesPageCarriesTheMark() {
        PdfActivity reader = openFromKiosk(4);
        // bookmarked as the global search does: the article on page 3
        MerkzettelManager.get().addMerkzettel(new Article("1002-3", 1002, 3), 10, new Date());
        View overlay = reader.getOverlayView();
        overlay.findViewById(R.id.pdfOverlayBottomBarLayout).performClick();
        GridView thumbs = overlay.findViewById(R.id.pdfOverlayThumbsList);
        frames();
        boolean[] marked = new boolean[3];
        for (int i = 0; i < 3; i++) {
            View thumb = thumbs.getAdapter().getView(i + 1, null, thumbs);
            marked[i] = thumb.findViewById(R.id.pdfThumbBookmark).getVisibility() == View.VISIBLE;
        }
        assertArrayEquals(new boolean[]{false, true, false}, marked);
    }

    @Test
    public void tableOfContentsListsTheResortsAndOpensAnArticle() {
        PdfActivity reader = openFromKiosk(1);
        ExpandableListView resorts = sideMenu(reader).findViewById(R.id.pdf_reader_side_menu_resort_expandable_list_view);
        assertTrue(AppStart.idleUntil(() -> resorts.getExpandableListAdapter() != null
                && resorts.getExpandableListAdapter().getGroupCount() == 3, 10_000));
        reader.getOverlayView().findViewById(R.id.pdfTableOfContentButton).performClick();
        openDrawer(reader);
        assertTrue(((DrawerLayout) reader.findViewById(R.id.pdf_reader_drawer_layout)).isDrawerOpen(GravityCompat.END));

        resorts.expandGroup(0);
        frames();
        View child = resorts.getChildAt(1);
        resorts.performItemClick(child, 1, 0);
        Intent article = shadowOf(reader).getNextStartedActivity();
        assertEquals(PdfArticleActivity.class.getName(), article.getComponent().getClassName());
    }

    @Test
    public void searchInTheIssueFindsItsArticleAndOpensIt() {
        PdfActivity reader = openFromKiosk(1);
        View menu = sideMenu(reader);
        EditText search = menu.findViewById(R.id.pdf_reader_side_menu_search_edit);
        search.setText("Haushalt");
        TextView label = menu.findViewById(R.id.pdf_reader_side_menu_search_result_label);
        assertTrue(AppStart.idleUntil(() -> label.getText().toString().equals("1 Treffer für „Haushalt“"), 10_000));
        RecyclerView results = menu.findViewById(R.id.pdf_reader_side_menu_search_recycler_view);
        tap(results, 0);
        Intent article = shadowOf(reader).getNextStartedActivity();
        assertEquals(PdfArticleActivity.class.getName(), article.getComponent().getClassName());
    }

    @Test
    public void tappingAnArticleOnThePageOpensTheArticleView() {
        PdfActivity reader = openFromKiosk(1);
        assertTrue(AppStart.idleUntil(() -> reader.getResorts() != null && !reader.getResorts().isEmpty(), 20_000));
        // what a tap on the page's second article hands the reader
        assertTrue(reader.onPdfMediaClick(reader.getPdfMediaForPage(0).subList(1, 2)));
        Intent article = shadowOf(reader).getNextStartedActivity();
        assertEquals(PdfArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1, article.getIntExtra("pdfSelectedMediaIdx", -1));
    }

    private View sideMenu(PdfActivity reader) {
        assertTrue(AppStart.idleUntil(() -> reader.findViewById(R.id.pdf_reader_side_menu_search_edit) != null, 10_000));
        return reader.findViewById(R.id.pdfReaderMenuFragmentContainer);
    }

    private static void openDrawer(PdfActivity reader) {
        DrawerLayout drawer = reader.findViewById(R.id.pdf_reader_drawer_layout);
        for (int i = 0; i < 40; i++) {
            frames();
            drawer.computeScroll();
        }
    }
}
