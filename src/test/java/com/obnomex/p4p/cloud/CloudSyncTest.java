package com.obnomex.p4p.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PTests;
import com.obnomex.p4p.TestP4PApp;
import com.obnomex.p4p.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Cloud values and bookmarks of one user on two devices, synced through the content server: the
 * later change wins, deletes stay deleted. The second device is a store of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class CloudSyncTest {

	private final AtomicInteger syncs = new AtomicInteger();
	private final List<Object> outcomes = new ArrayList<>();
	private final EvReceiver receiver = (name, data) -> {
		outcomes.add(data);
		syncs.incrementAndGet();
		return true;
	};

	@Before
	public void setUp() {
		started();
		Settings.get().setP4PSsoId("leser-" + System.nanoTime());
		EV.register(CloudManager.EV_CLOUD_MANAGER_SYNC, receiver);
		CloudBookmarksManager.init(App.get());
		awaitSyncs(1);
	}

	private void awaitSyncs(int n) {
		int target = n;
		P4PTests.await(n + " syncs", () -> syncs.get() >= target);
		for (Object ok : outcomes) {
			assertEquals(Boolean.TRUE, ok);
		}
	}

	private static CloudManager otherDevice(String space) {
		return new CloudManager(new File(App.get().getFilesDir(), "device-b-" + space + "-" + System.nanoTime()), space, null);
	}

	@Test
	public void bookmarkSetOnOneDeviceIsSeenAndUnsetOnTheOther() {
		CloudBookmarksManager a = CloudBookmarksManager.get();
		a.setAvBookmark(10, 1001, "1001-1");
		assertTrue(a.hasAvBookmark(10, 1001, "1001-1"));
		assertFalse(a.hasAvBookmark(10, 1001, "1001-2"));
		assertFalse(a.hasAvBookmark(20, 1001, "1001-1"));
		awaitSyncs(2);

		CloudManager b = otherDevice(CloudBookmarksManager.SPACE_BOOKMARKS);
		CloudManager c = otherDevice(CloudBookmarksManager.SPACE_BOOKMARKS);
		b.syncSaveAndUpdate();
		c.syncSaveAndUpdate();
		awaitSyncs(4);
		String key = CloudBookmark.keyOf("av_bookmark", 10, 1001, "1001-1");
		assertNotNull("device C got the bookmark", c.getValue(key));
		CloudBookmark bookmark = CloudManager.getFactory().createCloudBookmark(b.getValue(key));
		assertEquals(1001, bookmark.getPdfDocumentId());
		assertEquals("1001-1", bookmark.getArticleId());
		assertEquals("av_bookmark", bookmark.getType());

		bookmark.delete();
		b.syncSaveAndUpdate();
		a.synchronize();
		awaitSyncs(6);
		assertFalse("the delete reached device A", a.hasAvBookmark(10, 1001, "1001-1"));
		assertTrue(a.getAllBookmarks(true).isEmpty());
		List<CloudBookmark> withDeleted = a.getAllBookmarks(false);
		assertEquals(1, withDeleted.size());
		assertTrue(withDeleted.get(0).getCloudKV().isDeleted());

		// device C still sends its older copy: the delete stays
		c.syncSaveAndUpdate();
		awaitSyncs(7);
		assertNull(c.getValue(key));
		a.synchronize();
		awaitSyncs(8);
		assertFalse(a.hasAvBookmark(10, 1001, "1001-1"));
	}

	@Test
	public void valuesMergeByLastChangeAndStayPerUser() throws Exception {
		CloudManager a = CloudManager.get();
		CloudManager b = otherDevice(CloudManager.SPACE_KV);
		a.putKV("avonline_42", "1000");
		a.putKV("avonline_7", "1000");
		Thread.sleep(5);
		b.putKV("avonline_42", "2000");
		a.getValue("avonline_7").delete();
		assertNull(a.getValue("avonline_7"));

		a.syncSaveAndUpdate();
		b.syncSaveAndUpdate();
		a.syncSaveAndUpdate();
		awaitSyncs(4);
		assertEquals("B's later change wins on A", "2000", a.getValue("avonline_42").value());
		assertEquals("2000", b.getValue("avonline_42").value());
		assertNull("the delete reached B", b.getValue("avonline_7"));
		int live = 0;
		for (CloudKV kv : b.getValues()) {
			live++;
			assertFalse(kv.isDeleted());
		}
		assertEquals(1, live);

		// another user's store does not hold them
		Settings.get().setP4PSsoId("leser-anders-" + System.nanoTime());
		CloudManager other = otherDevice(CloudManager.SPACE_KV);
		other.syncSaveAndUpdate();
		awaitSyncs(5);
		assertNull(other.getValue("avonline_42"));
	}

	private static App started() {
		assertTrue("app init", P4PTests.awaitInit().isOk());
		return App.get();
	}
}
