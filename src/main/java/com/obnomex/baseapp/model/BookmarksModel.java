/*
 * Keeps a process-wide list of cloud bookmarks of type av_bookmark, each wrapped in a MerkItem
 * that resolves its Article and, when needed, its page. Callers use load, which asks the Model
 * base class to run loadModel on that class's serial executor. loadModel then swaps the whole
 * merkBookmarks list in one assignment. The getters hand out copies, so callers never hold the
 * list that a later load replaces.
 */
package com.obnomex.baseapp.model;

import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticleBookmark;
import com.obnomex.baseapp.xmlfeatures.ArticleManager;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;

import java.util.ArrayList;
import java.util.List;

public class BookmarksModel extends Model {
    public static final String TAG = BookmarksModel.class.getSimpleName();

    private static BookmarksModel instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static BookmarksModel get() {
        if (instance == null) instance = new BookmarksModel();
        return instance;
    }

    private List<ArticleBookmark> bookmarks = new ArrayList<>();

    /**
     * Volatile because loadModel replaces the reference from the executor thread while the getter
     * reads it on other threads. A published list is never changed afterwards, only replaced.
     */
    private volatile List<MerkItem> merkBookmarks = new ArrayList<>();

    private BookmarksModel() {
    }

    public List<ArticleBookmark> getBookmarks() {
        return new ArrayList<>(bookmarks);
    }

    public List<MerkItem> getMerkBookmarks() {
        return new ArrayList<>(merkBookmarks);
    }

    /**
     * Requests a forced load unless the model is already LOADED or LOADING; force skips that
     * check. A model in the CREATED, SCHEDULED, POSTPONED or ERROR state therefore gets another
     * run queued on its serial executor.
     */
    public void load(boolean force) {
        if (force || !(getState() == State.LOADED || getState() == State.LOADING)) {
            requestLoad(true);
        }
    }

    @Override
    public State loadModel() throws Throwable {
        List<MerkItem> loaded = new ArrayList<>();
        try {

            bookmarks.clear();
            // Only entries whose type equals av_bookmark, ignoring case, and whose key-value entry
            // is not marked deleted become items. Each MerkItem constructor may scan PDF media,
            // which is why this runs on the executor thread.
            for (CloudBookmark m : CloudBookmarksManager.get().getAllBookmarks(false)) {
                if (m.getType().equalsIgnoreCase("av_bookmark")) {

                    if (!m.getCloudKV().isDeleted()) {
                        MerkItem item = new MerkItem(m);
                        loaded.add(item);
                    }
                }
            }

        } catch (Exception e) {
            return State.ERROR;
        } finally {
            // Runs even after an exception, so items gathered before the failure are still
            // published while the returned state is ERROR.
            merkBookmarks = loaded;
        }
        return State.LOADED;
    }

    /**
     * Pairs a cloud bookmark with the Article it points to, fixing the article's page in the
     * constructor when the first lookup fails.
     */
    public static class MerkItem {
        private CloudBookmark cloudBookmark;
        private Article article;

        public MerkItem(CloudBookmark item) {
            this.cloudBookmark = item;
            // Starts with page -1. The article keeps that page if it validates, or if no matching
            // page is found below.
            this.article = new Article(item.getArticleId(), item.getPdfDocumentId(), -1);

            boolean validArticle = ArticleManager.get()
                    .isArticleValid(article, true);

            article.getPdfDocument();

            // For an article that fails validation, scans the pages of its PDF media in order. It
            // takes the page number of the first PdfArticleJson whose string id equals the article
            // id, and the labelled break leaves both loops at that first match.
            if (!validArticle) {
                int newPageNo = -1;
                String aid = item.getArticleId();
                int dId = item.getPdfDocumentId();
                Article origArt = this.article;

                if (PdfMediaManager.get() != null) {
                    PdfMedia media = PdfMediaManager.get().getMedia(
                            origArt.getPdfDocument()
                            );

                    if (media != null) {
                        // look up the page that holds the article
                        pageLoop:
                        for (int page = 0; page < media.getPagesCount(); page++) {
                            List<PdfMedia.PdfMediaItem> items = media.getMediaForPage(page);
                            if (items != null && !items.isEmpty()) {
                                for (PdfMedia.PdfMediaItem i : items) {

                                    if (i instanceof PdfMedia.PdfArticleJson) {
                                        PdfMedia.PdfArticleJson jsonArt = (PdfMedia.PdfArticleJson) i;
                                        String artId = origArt.getArticleId();

                                        if (artId.equals(jsonArt.getArticleStringId())) {
                                            newPageNo = i.getPageNo();
                                            break pageLoop;

                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Rebuilds the article with the same ids and the found page, or with -1 again when
                // nothing matched. The result of the second validity check is not kept.
                this.article = new Article(aid, dId, newPageNo);
                ArticleManager.get().isArticleValid(article, true);
            }
        }
        /**
         * Deletes only the cloud entry; the list in BookmarksModel still holds this item until the
         * next load replaces it.
         */
        public void delete() {
            cloudBookmark.delete();

        }

        public Article getArticle() {
            return article;
        }

        public CloudBookmark getCloudBookmark() {
            return cloudBookmark;
        }
    }

}
