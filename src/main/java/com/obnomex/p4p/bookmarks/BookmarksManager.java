package com.obnomex.p4p.bookmarks;

import android.content.Context;
import android.graphics.Bitmap;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Page bookmarks of the downloaded issues, one file each in a directory (see Bookmark for the
 * file name). The lists stay null until loadData() has read the directory. Every change posts
 * {@value #EV_BOOKMARKS_UPDATED}.
 */
public class BookmarksManager {

	public static final String EV_BOOKMARKS_UPDATED = "evBookmarksUpdated";
	/** The kind marker of plain bookmark files. */
	public static final char DEFAULT_BOOKMARK_MARKER = '.';
	public static final int DEFAULT_SIZE_LIMIT = 200 * 1024;

	protected static BookmarksManager singleton = null;

	private static final Map<Character, Class<? extends Bookmark>> sCustomBookmarks = new Hashtable<Character, Class<? extends Bookmark>>();

	protected File mDir;
	protected String mPrefix;
	/** Files larger than this are no bookmarks of this manager and are left alone. */
	protected int mSizeLimit;
	protected Vector<Bookmark> mBookmarks = null;
	protected Map<Integer, DocBookmarks> mBookmarksByDoc = null;

	protected BookmarksManager() {
		// hide
	}

	public static BookmarksManager get() {
		return singleton;
	}

	/**
	 * Sets up the manager on the app's external files directory, unless one (maybe a subclass)
	 * is set up already.
	 */
	public static boolean init(Context context) {
		if (singleton != null) {
			return true;
		}
		return init(context.getExternalFilesDir(null), ".bookmarks", DEFAULT_SIZE_LIMIT);
	}

	public static boolean init(File dir, String prefix, int sizeLimit) {
		singleton = new BookmarksManager();
		return singleton.initInternal(dir, prefix, sizeLimit);
	}

	/**
	 * Bookmark files whose name starts with the marker are read as the given class, which needs a
	 * (File, BookmarksManager) constructor.
	 */
	public static void addCustomBookmarkSupport(char marker, Class<? extends Bookmark> bookmarkClass) {
		sCustomBookmarks.put(Character.valueOf(marker), bookmarkClass);
	}

	protected boolean initInternal(File dir, String prefix, int sizeLimit) {
		mPrefix = prefix;
		mSizeLimit = sizeLimit;
		mDir = new File(dir, prefix);
		return mDir.isDirectory() || mDir.mkdirs();
	}

	public boolean loadData() {
		return loadData(App.get() != null ? App.get().getState() : null);
	}

	/**
	 * (Re)reads the bookmarks from the directory, newest first, and groups them by document.
	 */
	public boolean loadData(AppState state) {
		File[] files = mDir == null ? null : mDir.listFiles();
		if (files == null) {
			return false;
		}
		List<Bookmark> read = new ArrayList<Bookmark>();
		for (File f : files) {
			if (!f.isFile() || f.length() > mSizeLimit) {
				continue;
			}
			Bookmark b = createBookmark(f);
			if (b != null && b.isValid()) {
				read.add(b);
			}
		}
		Collections.sort(read, new Comparator<Bookmark>() {
			@Override
			public int compare(Bookmark lhs, Bookmark rhs) {
				return Long.compare(rhs.getTime(), lhs.getTime());
			}
		});
		Map<Integer, DocBookmarks> byDoc = new Hashtable<Integer, DocBookmarks>();
		for (Bookmark b : read) {
			docBookmarks(byDoc, b).addBookmark(b);
		}
		mBookmarksByDoc = byDoc;
		mBookmarks = new Vector<Bookmark>(read);
		EV.post(EV_BOOKMARKS_UPDATED, this);
		return true;
	}

	private DocBookmarks docBookmarks(Map<Integer, DocBookmarks> byDoc, Bookmark b) {
		Integer key = Integer.valueOf(b.getIssueId());
		DocBookmarks doc = byDoc.get(key);
		if (doc == null) {
			doc = new DocBookmarks(this, b.getGroupId(), b.getIssueId(), new Date(b.getTime()));
			byDoc.put(key, doc);
		}
		return doc;
	}

	/** The bookmark that reads the file: a custom kind by the name's first character, else a page bookmark. */
	protected Bookmark createBookmark(File file) {
		String name = file.getName();
		Class<? extends Bookmark> custom = name.isEmpty() ? null : sCustomBookmarks.get(Character.valueOf(name.charAt(0)));
		if (custom != null) {
			try {
				Constructor<? extends Bookmark> c = custom.getDeclaredConstructor(File.class, BookmarksManager.class);
				c.setAccessible(true);
				return c.newInstance(file, this);
			} catch (Exception e) {
				return null;
			}
		}
		if (name.isEmpty() || name.charAt(0) != DEFAULT_BOOKMARK_MARKER) {
			return null;
		}
		return new Bookmark(file, this);
	}

	/** A copy of all bookmarks, newest first; empty before loadData(). */
	public List<Bookmark> getAllBookmarks() {
		Vector<Bookmark> bookmarks = mBookmarks;
		return bookmarks == null ? new ArrayList<Bookmark>() : new ArrayList<Bookmark>(bookmarks);
	}

	/** The bookmarks of one document, or null when it has none. */
	public DocBookmarks getDocBookmarks(int docId) {
		Map<Integer, DocBookmarks> byDoc = mBookmarksByDoc;
		return byDoc == null ? null : byDoc.get(Integer.valueOf(docId));
	}

	/**
	 * Bookmarks a page: value is the bookmark's file name (see Bookmark), the thumbnail its
	 * content. Returns null before loadData() or for a name that is no bookmark.
	 */
	public Bookmark putBookmark(Bitmap thumbImage, String value) {
		if (mBookmarks == null || value == null) {
			return null;
		}
		Bookmark b = createBookmark(new File(mDir, value));
		if (b == null || !b.isValid()) {
			return null;
		}
		b.mPendingThumb = thumbImage;
		synchronized (mBookmarks) {
			mBookmarks.add(0, b);
		}
		docBookmarks(mBookmarksByDoc, b).addBookmark(b);
		save();
		return b;
	}

	/**
	 * Drops the bookmark from the lists and deletes its file. The bookmark may be out of the list
	 * already (a caller iterating it has removed it); the list is then left untouched, so that the
	 * caller's iterator stays valid.
	 */
	public boolean removeBookmark(Bookmark b) {
		if (b == null || mBookmarks == null) {
			return false;
		}
		boolean res = mBookmarks.contains(b) && mBookmarks.remove(b);
		DocBookmarks doc = mBookmarksByDoc.get(Integer.valueOf(b.getIssueId()));
		if (doc != null) {
			res |= doc.removeBookmark(b);
			if (doc.getBookmarks().isEmpty()) {
				mBookmarksByDoc.remove(Integer.valueOf(b.getIssueId()));
			}
		}
		File f = b.getBookmarkFile();
		if (f != null && f.exists()) {
			res |= f.delete();
		}
		EV.post(EV_BOOKMARKS_UPDATED, this);
		return res;
	}

	/** Removes every bookmark of the document (its issue was deleted). */
	public boolean removeBookmarksForDoc(int docId) {
		DocBookmarks doc = getDocBookmarks(docId);
		if (doc == null) {
			return false;
		}
		for (Bookmark b : doc.getBookmarks()) {
			removeBookmark(b);
		}
		save();
		return true;
	}

	/** Writes the bookmarks that are not on disk yet. */
	public void save() {
		Vector<Bookmark> bookmarks = mBookmarks;
		if (bookmarks == null) {
			return;
		}
		List<Bookmark> failed = new ArrayList<Bookmark>();
		synchronized (bookmarks) {
			for (Bookmark b : bookmarks) {
				String name = b.getFileName();
				if (name == null || b.mPendingThumb == null && b.getBookmarkFile().exists()) {
					continue;
				}
				try {
					b.saveToFile(new File(mDir, name));
				} catch (Exception e) {
					failed.add(b);
				}
			}
		}
		for (Bookmark b : failed) {
			removeBookmark(b);
		}
		EV.post(EV_BOOKMARKS_UPDATED, this);
	}
}
