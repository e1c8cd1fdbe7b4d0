package com.obnomex.p4p.cloud;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The article bookmarks of the e-paper ("av_bookmark"), kept in their own cloud store and synced
 * with the server's bookmark endpoint together with the app's key/value store. Posts
 * {@value #EV_CONTENT_UPDATED} whenever the bookmarks change, here or by a sync.
 */
public class CloudBookmarksManager {

	public static final String EV_CONTENT_UPDATED = "cloudBookmarkContentUpdated";
	public static final String TYPE_AV_BOOKMARK = "av_bookmark";
	public static final String SPACE_BOOKMARKS = "bookmarks";

	private static volatile CloudBookmarksManager sInstance = null;

	final CloudManager mStore;

	protected CloudBookmarksManager(Context context) {
		mStore = CloudManager.getFactory().createCloudManager(context, SPACE_BOOKMARKS, EV_CONTENT_UPDATED);
	}

	/** Sets up the cloud (the app's store and the bookmarks) and starts the first sync. */
	public static synchronized void init(Context context) {
		Context app = context.getApplicationContext();
		CloudManager.init(app);
		if (sInstance == null) {
			sInstance = new CloudBookmarksManager(app);
		}
		sInstance.synchronize();
	}

	public static CloudBookmarksManager get() {
		return sInstance;
	}

	public static CloudManagerFactory getFactory() {
		return CloudManager.getFactory();
	}

	/** Syncs in the background (see CloudManager.syncSaveAndUpdate). */
	public void synchronize() {
		CloudManager kv = CloudManager.get();
		(kv != null ? kv : mStore).syncSaveAndUpdate();
	}

	/** All bookmarks, newest first; skipDeleted leaves out the deleted ones. */
	public List<CloudBookmark> getAllBookmarks(boolean skipDeleted) {
		List<CloudKV> values = mStore.getAllValues();
		Collections.sort(values, new Comparator<CloudKV>() {
			@Override
			public int compare(CloudKV lhs, CloudKV rhs) {
				return Long.compare(rhs.time(), lhs.time());
			}
		});
		List<CloudBookmark> res = new ArrayList<CloudBookmark>();
		for (CloudKV kv : values) {
			if (skipDeleted && kv.isDeleted()) {
				continue;
			}
			res.add(getFactory().createCloudBookmark(kv));
		}
		return res;
	}

	public boolean hasAvBookmark(int groupId, int docId, String articleId) {
		return mStore.getValue(CloudBookmark.keyOf(TYPE_AV_BOOKMARK, groupId, docId, articleId)) != null;
	}

	public void setAvBookmark(int groupId, int docId, String articleId) {
		JSONObject o = new JSONObject();
		try {
			o.put(CloudBookmark.TYPE, TYPE_AV_BOOKMARK);
			o.put(CloudBookmark.GROUP_ID, groupId);
			o.put(CloudBookmark.DOCUMENT_ID, docId);
			o.put(CloudBookmark.ARTICLE_ID, articleId);
			o.put(CloudBookmark.TIME, System.currentTimeMillis());
		} catch (JSONException e) {
			return;
		}
		mStore.putKV(CloudBookmark.keyOf(TYPE_AV_BOOKMARK, groupId, docId, articleId), o.toString());
		synchronize();
	}

	public void unsetAvBookmark(int groupId, int docId, String articleId) {
		CloudKV kv = mStore.getValue(CloudBookmark.keyOf(TYPE_AV_BOOKMARK, groupId, docId, articleId));
		if (kv != null) {
			kv.delete();
			synchronize();
		}
	}
}
