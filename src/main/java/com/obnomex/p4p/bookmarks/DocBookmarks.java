package com.obnomex.p4p.bookmarks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The bookmarks of one document, newest first.
 */
public class DocBookmarks {

	protected final BookmarksManager mManager;
	protected final int mDocType;
	protected final int mDocId;
	protected final Date mCreated;
	protected final List<Bookmark> mBookmarks = new ArrayList<Bookmark>();

	public DocBookmarks(BookmarksManager manager, int docType, int docId, Date created) {
		this.mManager = manager;
		this.mDocType = docType;
		this.mDocId = docId;
		this.mCreated = created;
	}

	/** Adds the bookmark unless it is already there; a newer one goes before older ones. */
	public synchronized void addBookmark(Bookmark b) {
		if (b == null || mBookmarks.contains(b)) {
			return;
		}
		int i = 0;
		while (i < mBookmarks.size() && mBookmarks.get(i).getTime() > b.getTime()) {
			i++;
		}
		mBookmarks.add(i, b);
	}

	synchronized boolean removeBookmark(Bookmark b) {
		return mBookmarks.remove(b);
	}

	/** A copy of the list. */
	public synchronized List<Bookmark> getBookmarks() {
		return new ArrayList<Bookmark>(mBookmarks);
	}
}
