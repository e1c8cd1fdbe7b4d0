package com.obnomex.p4p.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PTests;
import com.obnomex.p4p.TestP4PApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Page bookmarks: saved, listed per document, removed with their document. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class BookmarksManagerTest {

	private File root;
	private final List<String> events = new ArrayList<>();
	private final EvReceiver receiver = (name, data) -> events.add(name);

	@Before
	public void setUp() {
		root = new File(App.get().getFilesDir(), "bm");
		EV.register(BookmarksManager.EV_BOOKMARKS_UPDATED, receiver);
	}

	/** ".<group>_<doc>_<time>_<page>" in base 36, as a page bookmark's file is named. */
	private static String name(int group, int doc, long time, int page) {
		return "." + Integer.toString(group, 36) + "_" + Integer.toString(doc, 36) + "_" + Long.toString(time, 36)
				+ "_" + Integer.toString(page, 36);
	}

	@Test
	public void bookmarkSavedListedPerDocumentAndRemovedWithItsDocument() throws Exception {
		BookmarksManager.init(root, ".bookmarks", 200 * 1024);
		BookmarksManager m = BookmarksManager.get();
		Bitmap thumb = Bitmap.createBitmap(12, 16, Bitmap.Config.ARGB_8888);
		assertNull("nothing is read yet", m.putBookmark(thumb, name(10, 1001, 1000, 0)));
		assertTrue(m.loadData());

		m.putBookmark(thumb, name(10, 1001, 1000, 0));
		m.putBookmark(thumb, name(10, 1001, 3000, 2));
		m.putBookmark(null, name(20, 2001, 2000, 1));
		assertNull("no bookmark name", m.putBookmark(thumb, "notes.txt"));
		File dir = new File(root, ".bookmarks");
		assertTrue(new File(dir, name(10, 1001, 1000, 0)).length() > 0);
		assertTrue("a bookmark without thumbnail still has its file", new File(dir, name(20, 2001, 2000, 1)).exists());

		// another start reads them back from the directory, newest first
		BookmarksManager.init(root, ".bookmarks", 200 * 1024);
		m = BookmarksManager.get();
		assertTrue(m.loadData());
		assertEquals(3, m.getAllBookmarks().size());
		List<Bookmark> doc = m.getDocBookmarks(1001).getBookmarks();
		assertEquals(2, doc.size());
		assertEquals(2, doc.get(0).getPageIdx());
		assertEquals(0, doc.get(1).getPageIdx());
		assertEquals(10, doc.get(0).getGroupId());
		assertEquals(1, m.getDocBookmarks(2001).getBookmarks().size());

		// the issue is deleted: its bookmarks go, the others stay
		events.clear();
		assertTrue(m.removeBookmarksForDoc(1001));
		assertNull(m.getDocBookmarks(1001));
		assertFalse(new File(dir, name(10, 1001, 1000, 0)).exists());
		assertFalse(new File(dir, name(10, 1001, 3000, 2)).exists());
		assertEquals(1, m.getAllBookmarks().size());
		assertEquals(2001, m.getAllBookmarks().get(0).getIssueId());
		assertFalse("a document without bookmarks", m.removeBookmarksForDoc(1001));
		P4PTests.await("evBookmarksUpdated", () -> !events.isEmpty());
	}

	@Test
	public void filesAreReadByTheirKindMarkerAndForeignOnesLeftAlone() throws Exception {
		BookmarksManager.addCustomBookmarkSupport(',', NoteBookmark.class);
		File dir = new File(root, ".kinds");
		dir.mkdirs();
		new FileOutputStream(new File(dir, name(10, 1002, 500, 3).replace('.', ','))).close();
		new FileOutputStream(new File(dir, "readme.txt")).close();
		new FileOutputStream(new File(dir, ".zz")).close();
		try (FileOutputStream big = new FileOutputStream(new File(dir, name(10, 1002, 600, 4)))) {
			big.write(new byte[2048]);
		}
		BookmarksManager.init(root, ".kinds", 1024);
		BookmarksManager m = BookmarksManager.get();
		assertTrue(m.loadData());
		List<Bookmark> all = m.getAllBookmarks();
		assertEquals("only the custom one: foreign names and oversized files are skipped", 1, all.size());
		assertTrue(all.get(0) instanceof NoteBookmark);
		assertEquals(3, all.get(0).getPageIdx());
	}

	/** A bookmark kind of its own, as a reader adds with addCustomBookmarkSupport. */
	public static class NoteBookmark extends Bookmark {
		public NoteBookmark(File f, BookmarksManager manager) {
			super(f, manager);
		}
	}
}
