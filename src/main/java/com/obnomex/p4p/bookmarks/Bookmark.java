package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One bookmark, kept as a file in the manager's directory. The file name carries the bookmark:
 * a one-character kind marker (see BookmarksManager.addCustomBookmarkSupport), then the group,
 * document, creation time and page, each in base 36 and separated by "_"; subclasses may add parts.
 * A page bookmark's file holds the page thumbnail.
 */
public class Bookmark {

	protected File mFile;
	protected BookmarksManager mManager;
	protected int mGroupId = -1;
	protected int mIssueId = -1;
	protected int mPageIdx = -1;
	protected long mTime = 0;

	/** Thumbnail of a bookmark made by putBookmark that save() has not written yet. */
	Bitmap mPendingThumb;

	public Bookmark(File f, BookmarksManager manager) {
		this.mFile = f;
		this.mManager = manager;
		try {
			String[] parts = f.getName().substring(1).split("_");
			if (parts.length >= getFileNameParts()) {
				int group = Integer.parseInt(parts[0], 36);
				int issue = Integer.parseInt(parts[1], 36);
				long time = Long.parseLong(parts[2], 36);
				int page = Integer.parseInt(parts[3], 36);
				mGroupId = group;
				mIssueId = issue;
				mTime = time;
				mPageIdx = page;
			}
		} catch (RuntimeException e) {
			// not a bookmark name: the ids stay -1
		}
	}

	public File getBookmarkFile() {
		return mFile;
	}

	public int getGroupId() {
		return mGroupId;
	}

	public int getIssueId() {
		return mIssueId;
	}

	public int getPageIdx() {
		return mPageIdx;
	}

	public long getTime() {
		return mTime;
	}

	/**
	 * The name under which save() writes this bookmark into the manager's directory, or null when
	 * the bookmark writes its file itself.
	 */
	public String getFileName() {
		return mFile.getName();
	}

	/** How many "_"-separated parts a valid file name has at least. */
	protected int getFileNameParts() {
		return 4;
	}

	/** Writes the bookmark's data (the pending thumbnail, else a copy of its file) to dest. */
	public void saveToFile(File dest) throws Exception {
		if (mPendingThumb != null) {
			OutputStream out = new FileOutputStream(dest);
			try {
				mPendingThumb.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			mPendingThumb = null;
		} else if (!dest.equals(mFile) && mFile.exists()) {
			InputStream in = new FileInputStream(mFile);
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
		} else if (!dest.exists() && !dest.createNewFile()) {
			throw new java.io.IOException("cannot create " + dest);
		}
		mFile = dest;
	}

	boolean isValid() {
		return mIssueId >= 0 && mPageIdx >= 0;
	}

	@Override
	public String toString() {
		return "Bookmark[" + mGroupId + "/" + mIssueId + " p" + mPageIdx + " " + mFile.getName() + "]";
	}
}
