package com.obnomex.p4p.tmgs;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.download.zip.ZipDir;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the TMGS list screens: the delete mode with its marked items, the opening of a tapped
 * article or bookmark in the reader, and small view helpers.
 */
public abstract class TMGSFragment extends Fragment {

    protected boolean mDeleteModeActive = false;
    protected final Set<TMGSItem> mMarkedForDelete = new LinkedHashSet<TMGSItem>();

    /** Called when the list's last row (load more) shows. */
    public abstract void onLoadMoreTriggered(int forceTypeWithProgressivePages);

    public abstract void hideKeyboard();

    public boolean isDeleteModeActive() {
        return mDeleteModeActive;
    }

    public void setItemMarkedForDelete(TMGSItem item, boolean add) {
        if (add)
            mMarkedForDelete.add(item);
        else
            mMarkedForDelete.remove(item);
    }

    public boolean itemMarkedForDelete(TMGSItem item) {
        return mMarkedForDelete.contains(item);
    }

    /**
     * Carries the marks over to the items of a new result (same unique id); returns true when a
     * marked item is no longer among them (its mark is dropped).
     */
    protected boolean updateMarkedItems(List<TMGSItem> items) {
        if (mMarkedForDelete.isEmpty())
            return false;
        Map<Long, TMGSItem> byId = new HashMap<Long, TMGSItem>();
        for (TMGSItem item : items)
            byId.put(item.getUniqueId(), item);
        int before = mMarkedForDelete.size();
        Set<TMGSItem> kept = new LinkedHashSet<TMGSItem>();
        for (TMGSItem marked : mMarkedForDelete) {
            TMGSItem now = byId.get(marked.getUniqueId());
            if (now != null)
                kept.add(now);
        }
        mMarkedForDelete.clear();
        mMarkedForDelete.addAll(kept);
        return kept.size() < before;
    }

    /** Opens the article's issue at its page. */
    public void onArticleClicked(TMGSArticle article) {
        openIssue(article.getIssue(), article.getPageNo());
    }

    /** Opens the bookmark's issue at its page. */
    public void onBookmarkClicked(TMGSBookmark bookmark) {
        openIssue(bookmark.getIssue(), bookmark.getPageNo());
    }

    /**
     * Opens the downloaded issue in the PDF reader at the page; an issue not downloaded or without
     * access goes to the app's download, which asks for access.
     */
    protected void openIssue(PdfDocument doc, int pageNo) {
        if (doc == null || getActivity() == null)
            return;
        ZipDir zip = App.get().getZipDirForDoc(doc);
        if (zip.getStatus() != ZipDir.STATUS_READY || !TMGSManager.get().getAppCallback().isIssueAccessible(doc.getId())) {
            App.get().downloadDoc(doc);
            return;
        }
        PdfReader.opener(getActivity(), zip.getDir()).setPdfDocumentIds(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull())
                .setStartPageIdx(Math.max(0, pageNo - 1)).setShowLoadingDialog(true).open();
    }

    /** Whether the fragment's views can take an event now. */
    public boolean canHandleUIEvent() {
        return isAdded() && getView() != null;
    }

    protected void viewVISIBLE(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    protected void viewINVISIBLE(View... views) {
        setVisibility(View.INVISIBLE, views);
    }

    protected void viewVISIBLE(View root, int... ids) {
        setVisibility(View.VISIBLE, root, ids);
    }

    protected void viewINVISIBLE(View root, int... ids) {
        setVisibility(View.INVISIBLE, root, ids);
    }

    protected void viewGONE(View root, int... ids) {
        setVisibility(View.GONE, root, ids);
    }

    private static void setVisibility(int visibility, View... views) {
        for (View v : views) {
            if (v != null)
                v.setVisibility(visibility);
        }
    }

    private static void setVisibility(int visibility, View root, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v != null)
                v.setVisibility(visibility);
        }
    }
}
