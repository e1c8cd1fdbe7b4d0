package com.obnomex.p4p.cloud;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;

/**
 * Makes the cloud stores and bookmarks; an app may set its own subclass (CloudManager.setFactory).
 */
public class CloudManagerFactory {

	public CloudManager createCloudManager(Context context, String space, String changeEvent) {
		return new CloudManager(new File(context.getFilesDir(), "cloud_" + space + ".json"), space, changeEvent);
	}

	public CloudBookmark createCloudBookmark(CloudKV kv) {
		return new CloudBookmark(kv);
	}

	/**
	 * A bookmark from its JSON (the value it has in the store), not tied to the store; null when
	 * the text is no bookmark.
	 */
	public CloudBookmark createCloudBookmarkFromJSON(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(json);
			String key = CloudBookmark.keyOf(o.getString(CloudBookmark.TYPE), o.getInt(CloudBookmark.GROUP_ID),
					o.getInt(CloudBookmark.DOCUMENT_ID), o.getString(CloudBookmark.ARTICLE_ID));
			return createCloudBookmark(new CloudKV(null, key, json, o.optLong(CloudBookmark.TIME), false));
		} catch (Exception e) {
			return null;
		}
	}
}
