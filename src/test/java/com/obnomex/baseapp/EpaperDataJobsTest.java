package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.view.InAppOnlineFragment;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.MerkzettelManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The e-paper Merkliste and the global article search from the app's start. */
public class EpaperDataJobsTest extends AppTestBase {

    /** The cloud stores live on in the JVM: the next test starts as a new process would. */
    @After
    public void forgetTheCloudStores() {
        ReflectionHelpers.setStaticField(CloudBookmarksManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CloudManager.class, "sInstance", null);
    }

    /** The shown title of the list's row at position (laid out first), or null. */
    private static String title(RecyclerView list, int position, int titleId) {
        frames();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null)
            return null;
        TextView title = holder.itemView.findViewById(titleId);
        return title == null || title.getText().length() == 0 ? null : title.getText().toString();
    }

    /** The row of list whose title is title, or -1. */
    private static int rowOf(RecyclerView list, String title, int titleId) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            if (title.equals(title(list, i, titleId)))
                return i;
        }
        return -1;
    }

    @Test
    public void merklisteShowsCloudBookmarksWithTheirTitlesOpensAndDeletesThem() {
        String title = "Stadtderby endet unentschieden";
        CloudBookmarksManager.get().setAvBookmark(10, 1001, "1001-2");
        startInEPaper();
        view(R.id.tabBookmarksBtn).performClick();
        frames();
        RecyclerView list = view(R.id.bookmarksRecycler);
        // the title comes from the content server's Articles
        assertTrue(AppStart.idleUntil(() -> rowOf(list, title, R.id.bookmark_item_title) > 0, 15_000));

        int row = rowOf(list, title, R.id.bookmark_item_title);
        tap(list, row);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfArticleActivity.class.getName(), opened.getComponent().getClassName());
        List<Article> articles = opened.getParcelableArrayListExtra(PdfArticleActivity.EXTRA_MERK_ARTICLES_LIST);
        assertEquals("1001-2", articles.get(opened.getIntExtra("pdfSelectedMediaIdx", -1)).getArticleId());

        view(R.id.bookmarksTopBarIssueDeleteBtn).performClick();
        tap(list, row);
        view(R.id.bookmarksTopBarIssueDeleteConfirmBtn).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppStart.idleUntil(() -> rowOf(list, title, R.id.bookmark_item_title) < 0, 15_000));
        for (CloudBookmark kept : CloudBookmarksManager.get().getAllBookmarks(true))
            assertNotEquals("1001-2", kept.getArticleId());
    }

    @Test
    public void globalSearchListsTheServersHitsAndOpensOnlyThoseWithAccess() {
        startInEPaper();
        ((EditText) view(R.id.burger_menu_search_edit)).setText("Woche");
        view(R.id.burger_menu_search_btn).performClick();
        frames();
        RecyclerView results = view(R.id.global_search_recycler);
        // header and three hits: the free brochure, an issue and a magazine without access
        assertTrue(AppStart.idleUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 4
                && title(results, 3, R.id.global_search_item_title) != null, 15_000));
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < 4; i++)
            titles.add(title(results, i, R.id.global_search_item_title));
        assertEquals(List.of("Frische Erdbeeren im Angebot", "Frühling kommt mit Sonne", "Wandern an der Küste"), titles);

        tap(results, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.getTopFragment() instanceof InAppOnlineFragment);
        main.popBackStack();
        frames();

        tap(results, 1);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfArticleActivity.class.getName(), opened.getComponent().getClassName());
        List<Article> articles = opened.getParcelableArrayListExtra(PdfArticleActivity.EXTRA_MERK_ARTICLES_LIST);
        assertEquals("3001-1", articles.get(0).getArticleId());
    }

    @Test
    public void aBookmarkedHitIsRemovedWhileAnotherStays() {
        startInEPaper();
        ((EditText) view(R.id.burger_menu_search_edit)).setText("lesen");
        view(R.id.burger_menu_search_btn).performClick();
        frames();
        RecyclerView results = view(R.id.global_search_recycler);
        // header and the demo issue's two articles
        assertTrue(AppStart.idleUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 3
                && title(results, 2, R.id.global_search_item_title) != null, 15_000));
        List<String> deleted = new ArrayList<>();
        EV.register(MerkzettelManager.EV_DELETE_DONE, (name, data) -> deleted.add(name));
        bookmarkButton(results, 1).performClick();
        bookmarkButton(results, 2).performClick();
        assertEquals(2, MerkzettelManager.get().getAllBookmarks().size());

        // the newer bookmark goes
        bookmarkButton(results, 2).performClick();
        assertTrue(AppStart.idleUntil(() -> !deleted.isEmpty(), 5_000));
        // the file of the other is kept: read again, one is left
        MerkzettelManager.get().loadData(App.get().getState());
        assertEquals(1, MerkzettelManager.get().getAllBookmarks().size());
    }

    private static android.view.View bookmarkButton(RecyclerView list, int position) {
        list.scrollToPosition(position);
        frames();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.global_search_item_bookmark_btn);
    }
}
