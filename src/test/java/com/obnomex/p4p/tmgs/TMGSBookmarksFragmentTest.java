package com.obnomex.p4p.tmgs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PTests;
import com.obnomex.p4p.TestP4PApp;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The TMGS bookmarks screen against the TMGS service of the content host: the app's bookmarks
 * listed by issue day, narrowed by the issue and date filters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class TMGSBookmarksFragmentTest {

    /** The app's side: its bookmarks and what it knows of access, screen and network. */
    static class AppSide implements TMGSManager.AppCallback, TMGSManager.BookmarksIO {
        final List<TMGSBookmark> bookmarks = new ArrayList<>();
        int saves;

        @Override public TMGSManager.BookmarksIO getBookmarksIO() { return this; }
        @Override public List<TMGSBookmark> getBookmarks() { return bookmarks; }
        @Override public void saveAndSync() { saves++; }
        @Override public boolean isIssueAccessible(int issueId) { return issueId != 2001; }
        @Override public boolean isSmartphone() { return true; }
        @Override public void loadImage(Fragment f, String url, String tag, ImageView v) { }
        @Override public boolean noNetworkForTMGSAction() { return false; }

        @Override
        public TMGSFilter getDefaultBookmarksFilter() {
            TMGSFilter.Builder b = new TMGSFilter.Builder(null);
            for (PdfGroup g : App.get().getState().getPdfPlaces().getGroups())
                b.setPdfGroupSelected(g, true);
            return b.build();
        }
    }

    private AppSide app;
    private TMGSBookmarksFragment fragment;

    @Before
    public void setUp() {
        P4PTests.awaitInit();
        app = new AppSide();
        app.bookmarks.add(new TMGSBookmark(TMGSBookmark.TYPE.ARTICLE, 1001, 1, "1001-1", 1000, null));
        app.bookmarks.add(new TMGSBookmark(TMGSBookmark.TYPE.PAGE_BOOKMARK, 1002, 2, null, 2000, null));
        app.bookmarks.add(new TMGSBookmark(TMGSBookmark.TYPE.ARTICLE, 2001, 1, "2001-1", 3000, null));
        TMGSManager.init("https://epaper.dailynews.example/tmgs/bookmarks", app);
        TMGSBookmarksFragment.mRunPersistedFilter = null;

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new TMGSBookmarksFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    private List<String> rows() {
        RecyclerView list = fragment.getView().findViewById(R.id.tmgsRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.tmgs_item_title_text);
            rows.add(title != null ? title.getText().toString() : "--");
        }
        return rows;
    }

    /** Waits for the result of a query after the one shown. */
    private void awaitQueryAfter(TMGSQuery shown) {
        P4PTests.await("bookmarks query", () -> fragment.mCurrQuery != null && fragment.mCurrQuery != shown
                && fragment.mCurrQuery.getReponse() != null);
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the result's event reaches the list
    }

    @Test
    public void listsTheBookmarksByDayAndTheFiltersNarrowTheList() {
        awaitQueryAfter(null);
        // newest issue first, a date row before each day; a page bookmark is titled by its page
        assertEquals(List.of("--", "Senat beschließt neuen Haushalt", "--", "Seite 2", "--", "Wandern an der Küste"), rows());

        TMGSQuery shown = fragment.mCurrQuery;
        fragment.getView().findViewById(R.id.tmgsFilterBtnIssues).performClick();
        fragment.getChildFragmentManager().executePendingTransactions();
        TMGSFilterPdfGroupsFragment popup = (TMGSFilterPdfGroupsFragment) fragment.getChildFragmentManager()
                .findFragmentByTag(TMGSFilterPdfGroupsFragment.FRAGMENT_TAG);
        popup.getView().findViewById(R.id.tmgs_filter_unselect_all_issues).performClick();
        RecyclerView groups = popup.getView().findViewById(R.id.tmgsGroupsFilterRecyclerView);
        groups.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        groups.layout(0, 0, 1080, 2000);
        clickRow(groups, "Dailynews Magazin");
        popup.dismiss();
        awaitQueryAfter(shown);
        assertEquals(List.of("--", "Wandern an der Küste"), rows());
        // a late result of the unfiltered query leaves the filtered list
        fragment.uiEvent(TMGSQuery.EV_QUERY_RESULT_SET_UPDATED, shown);
        assertEquals(List.of("--", "Wandern an der Küste"), rows());

        // no issue of the last 7 days: the options stay to change the filter
        shown = fragment.mCurrQuery;
        fragment.getView().findViewById(R.id.tmgsFilterBtnDates).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        awaitQueryAfter(shown);
        assertEquals(List.of(), rows());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.p4p_tmgs_no_results_text).getVisibility());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.p4p_tmgs_options_container).getVisibility());
    }

    private static void clickRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.tmgs_item_text)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
