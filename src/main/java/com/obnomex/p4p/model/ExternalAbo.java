package com.obnomex.p4p.model;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;

import org.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * A subscription held outside the app's own purchases (a sign-in with an external account, a
 * store subscription). The abo model stores it, checks it on its interval and asks it for access.
 */
public abstract class ExternalAbo {

	public enum EXT_ABO_STATUS {
		VALID, INVALID, FAILED_TO_CHECK
	}

	protected final int mObjectVersion;
	protected String mLastCheckErrorMessage;
	protected long mLastCheckMillis;
	protected long mLastValidCheckMillis;
	protected EXT_ABO_STATUS mLastCheckStatus;

	/**
	 * @param storeAtCreation true: the abo joins the abo model now (it is saved after its first
	 *                        check); false: for an abo read back from the store
	 */
	protected ExternalAbo(int objectVersion, boolean storeAtCreation) {
		mObjectVersion = objectVersion;
		if (storeAtCreation && App.get() != null)
			App.get().abo().addExternalAbo(this);
	}

	/** asks the abo's server; runs blocking */
	protected abstract EXT_ABO_STATUS performCheck();

	protected abstract boolean serialize(DataOutput out) throws IOException;

	protected abstract boolean deserialize(DataInput in) throws IOException;

	public abstract long getCheckIntervalMillis();

	public abstract int getFailedToCheckRetryIntervalMillis();

	/** how long a failing check keeps a once valid abo */
	public abstract long getMaxFailedCheckIntervalMillis();

	/** identifies the same abo; null when it has no id */
	protected abstract String getExternalAboUid();

	/** null when it does not expire */
	protected abstract Date getExpireDate();

	public abstract String[] getDocAccessProducts(PdfDocument doc);

	public abstract boolean hasDocAccess(PdfDocument doc);

	/**
	 * Checks the abo (blocking) and keeps the abo model up to date: a valid abo stays stored, an
	 * invalid one is removed, and so is one that could not be checked when it was never valid or
	 * its last valid check is older than getMaxFailedCheckIntervalMillis(). Posts
	 * "evDocAccessUpdated" unless the check failed and the abo stays.
	 */
	public EXT_ABO_STATUS check() {
		EXT_ABO_STATUS status = performCheck();
		if (status == null)
			status = EXT_ABO_STATUS.FAILED_TO_CHECK;
		long now = System.currentTimeMillis();
		synchronized (this) {
			mLastCheckMillis = now;
			mLastCheckStatus = status;
			if (status == EXT_ABO_STATUS.VALID)
				mLastValidCheckMillis = now;
		}
		AboModel abo = App.get().abo();
		if (status == EXT_ABO_STATUS.VALID) {
			abo.addExternalAbo(this);
			abo.save();
			EV.post("evDocAccessUpdated", abo);
		} else if (status == EXT_ABO_STATUS.INVALID
				|| mLastValidCheckMillis == 0
				|| now - mLastValidCheckMillis > getMaxFailedCheckIntervalMillis()) {
			remove();
			EV.post("evDocAccessUpdated", abo);
		} else {
			abo.save();
		}
		return status;
	}

	/** true when the interval since the last check has passed (the shorter retry one after a failure) */
	public synchronized boolean isCheckDue(long now) {
		if (mLastCheckMillis == 0)
			return true;
		long interval = mLastCheckStatus == EXT_ABO_STATUS.FAILED_TO_CHECK ? getFailedToCheckRetryIntervalMillis() : getCheckIntervalMillis();
		return now - mLastCheckMillis >= interval;
	}

	public synchronized EXT_ABO_STATUS getLastCheckStatus() {
		return mLastCheckStatus;
	}

	/** true when getExpireDate() has passed */
	public boolean isExpired() {
		Date exp = getExpireDate();
		return exp != null && exp.before(new Date());
	}

	/** removes the abo from the device */
	public void remove() {
		if (App.get() != null)
			App.get().abo().removeExternalAbo(this);
	}

	/** signs out: the abo is removed and access is updated */
	public void logout() {
		remove();
		if (App.get() != null)
			EV.post("evDocAccessUpdated", App.get().abo());
	}

	/** the answer to a failed sign-in for a web page: {"success":false,"message":...} */
	public String getLoginErrorResponse() {
		try {
			JSONObject o = new JSONObject();
			o.put("success", false);
			o.put("message", mLastCheckErrorMessage != null ? mLastCheckErrorMessage : "");
			return o.toString();
		} catch (Exception e) {
			return "{\"success\":false}";
		}
	}

	void writeState(DataOutput out) throws IOException {
		out.writeInt(mObjectVersion);
		out.writeLong(mLastCheckMillis);
		out.writeLong(mLastValidCheckMillis);
		out.writeInt(mLastCheckStatus != null ? mLastCheckStatus.ordinal() : -1);
	}

	void readState(DataInput in) throws IOException {
		in.readInt();
		mLastCheckMillis = in.readLong();
		mLastValidCheckMillis = in.readLong();
		int st = in.readInt();
		mLastCheckStatus = st >= 0 && st < EXT_ABO_STATUS.values().length ? EXT_ABO_STATUS.values()[st] : null;
	}

	/**
	 * Reports an abo's state for these groups: the abo model grants (or withdraws) access to
	 * their documents under this product, and the content server is told, so that its secure
	 * downloads serve this device and user.
	 */
	public static void reportAboStatusToP4P(int[] groupIds, String product, boolean valid) {
		if (App.get() == null || groupIds == null)
			return;
		App.get().abo().reportAboStatus(groupIds, product, valid);
		App.get().reportAboStatusToServer(groupIds, product, valid);
	}
}
