package com.obnomex.p4p.cloud;

import android.content.Context;

import com.obnomex.events.EV;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A key/value store kept on the device and synced with the content server, where it is stored
 * per user (the SSO id) or, without a login, per device id. Each value carries the time of its
 * last change; a sync sends every local value, the server keeps the later change of each key and
 * answers with the merged store, which the device merges the same way. Deletes stay as tombstones.
 * get() is the app's store; the cloud bookmarks keep their own one.
 */
public class CloudManager {

	public static final String EV_CLOUD_MANAGER_SYNC = "evCloudManagerSync";
	public static final String SPACE_KV = "kv";

	/** One worker runs all syncs one after another. */
	static final ExecutorService sSyncExecutor = Executors.newSingleThreadExecutor();

	private static CloudManagerFactory sFactory = new CloudManagerFactory();
	private static volatile CloudManager sInstance = null;

	protected final String mSpace;
	protected final File mFile;
	/** Posted when the values change, locally or by a sync; may be null. */
	protected final String mChangeEvent;
	protected final Map<String, CloudKV> mValues = new LinkedHashMap<String, CloudKV>();

	/** A store of the space (the server endpoint) that the device keeps in the file. */
	protected CloudManager(File file, String space, String changeEvent) {
		this.mSpace = space;
		this.mChangeEvent = changeEvent;
		this.mFile = file;
		load();
	}

	public static void setFactory(CloudManagerFactory factory) {
		sFactory = factory;
	}

	static CloudManagerFactory getFactory() {
		return sFactory;
	}

	/** Sets up the app's store once, from what the device kept. */
	static synchronized CloudManager init(Context context) {
		if (sInstance == null) {
			sInstance = sFactory.createCloudManager(context.getApplicationContext(), SPACE_KV, null);
		}
		return sInstance;
	}

	public static boolean isInitialized() {
		return sInstance != null;
	}

	public static CloudManager get() {
		return sInstance;
	}

	public void putKV(String key, String value) {
		CloudKV kv;
		synchronized (mValues) {
			kv = mValues.get(key);
			long now = System.currentTimeMillis();
			if (kv == null) {
				kv = new CloudKV(this, key, value, now, false);
				mValues.put(key, kv);
			} else {
				synchronized (kv) {
					kv.mValue = value;
					kv.mDeleted = false;
					kv.mTime = Math.max(now, kv.mTime + 1);
				}
			}
		}
		changed(kv);
	}

	/** The value of the key, or null when there is none or it was deleted. */
	public CloudKV getValue(String key) {
		synchronized (mValues) {
			CloudKV kv = mValues.get(key);
			return kv == null || kv.isDeleted() ? null : kv;
		}
	}

	/** The values that are not deleted. */
	public Iterable<CloudKV> getValues() {
		List<CloudKV> res = new ArrayList<CloudKV>();
		for (CloudKV kv : getAllValues()) {
			if (!kv.isDeleted()) {
				res.add(kv);
			}
		}
		return res;
	}

	/** All values with the tombstones. */
	List<CloudKV> getAllValues() {
		synchronized (mValues) {
			return new ArrayList<CloudKV>(mValues.values());
		}
	}

	/**
	 * Saves the store and syncs it in the background, and after it the cloud bookmarks; posts
	 * {@value #EV_CLOUD_MANAGER_SYNC} with the outcome.
	 */
	public void syncSaveAndUpdate() {
		save();
		sSyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = sync();
				CloudBookmarksManager bookmarks = CloudBookmarksManager.get();
				if (CloudManager.this == sInstance && bookmarks != null) {
					ok &= bookmarks.mStore.sync();
				}
				EV.post(EV_CLOUD_MANAGER_SYNC, Boolean.valueOf(ok));
			}
		});
	}

	void changed(CloudKV kv) {
		save();
		if (mChangeEvent != null) {
			EV.post(mChangeEvent, kv);
		}
	}

	protected String getSyncUrl() {
		return C.get.BASE_URL + "/cloud/" + mSpace;
	}

	/** Sends the store to the server and merges its answer; false when that failed. */
	boolean sync() {
		try {
			JSONArray items = new JSONArray();
			for (CloudKV kv : getAllValues()) {
				items.put(kv.toJSON());
			}
			Settings settings = Settings.get();
			String user = settings.getP4PSsoId();
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("user", user == null ? "" : user);
			fields.put("udid", settings.getUDID());
			fields.put("items", items.toString());
			HttpHelper.Response<String> response = HttpHelper.RequestPost(getSyncUrl(), fields);
			if (response == null || !response.commStatusOk() || !response.httpOK()) {
				return false;
			}
			JSONArray merged = new JSONObject(response.getContent()).getJSONArray("items");
			boolean changed = false;
			synchronized (mValues) {
				for (int i = 0; i < merged.length(); i++) {
					CloudKV remote = CloudKV.fromJSON(this, merged.getJSONObject(i));
					if (remote == null) {
						continue;
					}
					CloudKV local = mValues.get(remote.key());
					if (local == null) {
						mValues.put(remote.key(), remote);
						changed = true;
					} else {
						changed |= local.mergeFrom(remote);
					}
				}
			}
			if (changed) {
				changed(null);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void load() {
		if (!mFile.exists()) {
			return;
		}
		try {
			InputStream in = new FileInputStream(mFile);
			byte[] data;
			try {
				data = new byte[(int) mFile.length()];
				int off = 0;
				while (off < data.length) {
					int n = in.read(data, off, data.length - off);
					if (n < 0) {
						break;
					}
					off += n;
				}
			} finally {
				in.close();
			}
			JSONArray items = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("items");
			synchronized (mValues) {
				for (int i = 0; i < items.length(); i++) {
					CloudKV kv = CloudKV.fromJSON(this, items.getJSONObject(i));
					if (kv != null) {
						mValues.put(kv.key(), kv);
					}
				}
			}
		} catch (Exception e) {
			// an unreadable store starts empty; the next sync refills it
		}
	}

	/** Writes the store to a new file first, so a cut leaves the old one whole. */
	protected void save() {
		try {
			JSONArray items = new JSONArray();
			for (CloudKV kv : getAllValues()) {
				items.put(kv.toJSON());
			}
			byte[] data = new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8);
			synchronized (mFile) {
				File tmp = new File(mFile.getPath() + ".tmp");
				OutputStream out = new FileOutputStream(tmp);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				if (!tmp.renameTo(mFile)) {
					tmp.delete();
				}
			}
		} catch (Exception e) {
			// kept in memory; the next change saves again
		}
	}
}
