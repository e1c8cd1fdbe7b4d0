package com.obnomex.p4p.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cloud value: key, value, the time of its last change (ms) and whether it was deleted. A
 * deleted value stays as a tombstone, so the delete wins over older copies on other devices.
 */
public class CloudKV {

	final String mKey;
	String mValue;
	long mTime;
	boolean mDeleted;
	/** The store it belongs to; null for a value that is in no store. */
	final CloudManager mManager;

	CloudKV(CloudManager manager, String key, String value, long time, boolean deleted) {
		this.mManager = manager;
		this.mKey = key;
		this.mValue = value;
		this.mTime = time;
		this.mDeleted = deleted;
	}

	public String key() {
		return mKey;
	}

	public synchronized String value() {
		return mValue;
	}

	public synchronized long time() {
		return mTime;
	}

	public synchronized boolean isDeleted() {
		return mDeleted;
	}

	/** Marks the value deleted now; the next sync hands the delete on. */
	public void delete() {
		synchronized (this) {
			if (mDeleted) {
				return;
			}
			mDeleted = true;
			mTime = Math.max(System.currentTimeMillis(), mTime + 1);
		}
		if (mManager != null) {
			mManager.changed(this);
		}
	}

	synchronized JSONObject toJSON() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("key", mKey);
		o.put("value", mValue == null ? JSONObject.NULL : mValue);
		o.put("time", mTime);
		o.put("deleted", mDeleted);
		return o;
	}

	static CloudKV fromJSON(CloudManager manager, JSONObject o) {
		String key = o.optString("key", null);
		if (key == null) {
			return null;
		}
		return new CloudKV(manager, key, o.isNull("value") ? null : o.optString("value"), o.optLong("time"), o.optBoolean("deleted"));
	}

	/**
	 * Takes the other's state when it is the later change (at the same time a delete wins); true
	 * when this changed.
	 */
	synchronized boolean mergeFrom(CloudKV other) {
		if (other.mTime < mTime || other.mTime == mTime && (mDeleted || !other.mDeleted)) {
			return false;
		}
		mValue = other.mValue;
		mTime = other.mTime;
		mDeleted = other.mDeleted;
		return true;
	}
}
