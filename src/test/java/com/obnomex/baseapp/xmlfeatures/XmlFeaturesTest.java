package com.obnomex.baseapp.xmlfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.obnomex.baseapp.AppStart;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/**
 * The data features (article content, local Merkzettel, topic monitor, historical issues) through their public calls, on the app as CloneApp starts
 * it (its inits) against the content server's Articles, GlobalSearch and TopicMonitor.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlFeaturesTest {

    private static StubServers servers;

    @BeforeClass
    public static void startServers() {
        servers = AppStart.servers();
    }

    @Before
    public void appInitialised() {
        waitFor(() -> App.get().getState() != null && App.get().getState().isOk());
        MerkzettelManager.get().loadData(App.get().getState());
    }

    /** Runs the main looper (where the app's tasks report) until done holds. */
    static void waitFor(BooleanSupplier done) {
        assertTrue("timed out", AppStart.idleUntil(done, 15_000));
    }

    /** Records the manager's article callbacks. */
    static class Updates implements ArticleManager.ArticleManagerListener {
        final List<Article> updated = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void articlesReadUpdated(Article article) {
        }

        @Override
        public void articleUpdated(Article article, boolean success) {
            if (success)
                updated.add(article);
        }
    }

    // ------------------------------------------------------------------ article content

    @Test
    public void articleContentIsFetchedOnceThenReadFromItsCacheFile() throws Exception {
        servers.articles.articleRequests.clear();
        Updates updates = new Updates();
        ArticleManager.get().addListener(updates);

        Article article = new Article("1001-2", 1001, 1);
        assertFalse(ArticleManager.get().isArticleValid(article, true));
        waitFor(() -> updates.updated.contains(article));
        assertEquals("Stadtderby endet unentschieden", article.getTitle());
        assertEquals("Sport", article.getCategory());

        Article again = new Article("1001-2", 1001, 1);
        assertTrue(ArticleManager.get().isArticleValid(again, true));
        assertEquals("Stadtderby endet unentschieden", again.getTitle());
        assertEquals(List.of("1001/1001-2"), servers.articles.articleRequests);
    }

    @Test
    public void readStateIsKeptAcrossARestartAndTheServiceReadsIt() throws Exception {
        IMerkzettellInterface service = bindService();
        Article article = new Article("1002-1", 1002, 1);
        assertTrue(article.unreadArticle());

        assertTrue(service.markArticleRead("1002-1", 1002));
        assertTrue(service.isArticleRead("1002-1"));
        ArticleManager.init(new File(App.get().getFilesDir(), "articles").getPath());
        assertFalse(article.unreadArticle());

        assertTrue(service.markArticleUnread("1002-1", 1002));
        assertFalse(ArticleManager.get().isArticleRead(article));
    }

    // ------------------------------------------------------------------ local Merkzettel

    @Test
    public void localMerkzettelIsAddedFoundAndRemoved() throws Exception {
        MerkzettelManager merk = MerkzettelManager.get();
        Article article = new Article("1001-3", 1001, 2);
        assertNotNull(merk.addMerkzettel(article, 10, new Date()));
        assertTrue(merk.hasMerkzettel(article));

        merk.loadData(App.get().getState());
        assertTrue(merk.hasMerkzettel(1001, 2, "1001-3"));

        assertNotNull(merk.removeMerkzettel(article));
        merk.loadData(App.get().getState());
        assertFalse(merk.hasMerkzettel(article));
    }

    @Test
    public void merkzettelServiceCallsSucceed() throws Exception {
        IMerkzettellInterface service = bindService();
        assertTrue(service.addMerk("1003-2", 1003, 2, System.currentTimeMillis()));
        assertTrue(service.hasMerk(1003, 2, "1003-2"));
        assertEquals(1, service.getMerkNumber(1003));
        // the bookmark is filed under the issue's group
        Bookmark kept = MerkzettelManager.get().getAllBookmarks().get(0);
        assertEquals(10, kept.getGroupId());
        assertEquals(2, kept.getPageIdx());

        assertTrue(service.removeMerk("1003-2", 1003));
        assertFalse(service.hasMerk(1003, 2, "1003-2"));
        assertEquals(0, service.getMerkNumber(1003));
        assertFalse(service.removeMerk("1003-2", 1003));

        // of two bookmarks, the newer one is removed
        assertTrue(service.addMerk("1003-1", 1003, 1, System.currentTimeMillis()));
        assertTrue(service.addMerk("1003-2", 1003, 2, System.currentTimeMillis()));
        assertTrue(service.removeMerk("1003-2", 1003));
        assertEquals(1, service.getMerkNumber(1003));
    }

    private static IMerkzettellInterface bindService() {
        return IMerkzettellInterface.Stub.asInterface(
                Robolectric.buildService(MerkzettelService.class).create().get().onBind(new Intent()));
    }

    // ------------------------------------------------------------------ topic monitor

    /** Records the topic monitor's callbacks. */
    static class ThemeCalls implements ThemenMonitorManagerListener, CreateNewThemeMonitorListener {
        final List<boolean[]> created = new ArrayList<>();
        int listUpdates;

        @Override
        public void createThemeFinished(boolean created, boolean alreadyExists) {
            this.created.add(new boolean[]{created, alreadyExists});
        }

        @Override
        public void themeListUpdated() {
            listUpdates++;
        }

        @Override
        public void themeUpdateStarted(Theme theme) {
        }

        @Override
        public void themeUpdated(Theme theme) {
        }
    }

    @Test
    public void topicMonitorCreatesListsLoadsArticlesAndDeletes() throws Exception {
        ThemenMonitorManager monitor = ThemenMonitorManager.get();
        ThemeCalls calls = new ThemeCalls();
        monitor.addListener(calls);

        monitor.createTheme("Stadtleben", "Museumsnacht Straßenbahnlinie", null, calls);
        waitFor(() -> calls.created.size() == 1);
        assertTrue(calls.created.get(0)[0]);
        monitor.createTheme("stadtleben", "Hafen", null, calls);
        waitFor(() -> calls.created.size() == 2);
        assertFalse(calls.created.get(1)[0]);
        assertTrue("the server's duplicate error", calls.created.get(1)[1]);

        monitor.update(null);
        waitFor(() -> calls.listUpdates >= 3);
        assertEquals(1, monitor.getThemes().size());
        Theme theme = monitor.getThemes().get(0);
        assertEquals("Stadtleben", theme.getTitle());
        waitFor(() -> theme.getArticles().size() == 2 && !theme.isUpdating());
        List<String> ids = new ArrayList<>();
        for (Article a : theme.getArticles())
            ids.add(a.getArticleId());
        assertEquals(List.of("1001-3", "1002-2"), ids);
        assertEquals("Museumsnacht lockt Tausende", theme.getArticles().get(0).getTitle());
        ArticleManager.get().markArticleAsRead(theme.getArticles().get(0));
        assertEquals(1, monitor.getTotaUnreadArticlesCount());

        monitor.removeThemes(null, List.of(theme));
        waitFor(() -> monitor.getThemes().isEmpty());
        int before = calls.listUpdates;
        monitor.update(null);
        waitFor(() -> calls.listUpdates > before);
        assertTrue(monitor.getThemes().isEmpty());
    }

    // ------------------------------------------------------------------ historical issues

    @Test
    public void historicalIssueKeptForABookmarkSurvivesAReload() throws Exception {
        HistoricalRestoreManager historical = BaseApp.get().getHistoricalRestore();
        PdfDocument bookmarked = App.get().getState().getPdfPlaces().findDocumentById(1002);
        PdfDocument unused = App.get().getState().getPdfPlaces().findDocumentById(1003);
        historical.addHistoricalIssue(bookmarked, 10);
        historical.addHistoricalIssue(unused, 10);

        // saving the bookmarks drops the kept issues no bookmark points to
        MerkzettelManager.get().addMerkzettel(new Article("1002-2", 1002, 2), 10, new Date());

        assertTrue(historical.load());
        assertTrue(historical.containsDocument(bookmarked));
        assertFalse(historical.containsDocument(unused));
    }

    @Test
    public void anArticleWithoutContentComesBackFromAParcel() {
        Article placeholder = new Article("1001-9", 1001, 1);
        Parcel parcel = Parcel.obtain();
        placeholder.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Article back = Article.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNotNull(back);
        assertEquals("1001-9", back.getArticleId());
        assertEquals(1001, back.getPdfDocumentId());
    }
}
