package com.obnomex.p4p.model;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Who may read which document: free groups, documents downloaded while access was granted
 * (local access), the abo states reported for groups, and the stored external abos. Posts
 * "evDocAccessUpdated" when access changes.
 */
public class AboModel {

	public static final String EV_DOC_ACCESS_UPDATED = "evDocAccessUpdated";

	protected static final int STORE_VERSION = 1;

	protected final File mFile;
	protected final Set<Integer> mLocalDocAccess = new HashSet<Integer>();
	/** group id -> products reported valid for it */
	protected final Map<Integer, Set<String>> mGroupAbos = new HashMap<Integer, Set<String>>();
	protected final List<ExternalAbo> mExternalAbos = new ArrayList<ExternalAbo>();

	public AboModel(File file) {
		mFile = file;
		load();
	}

	/** true when doc's group (or its parent) is free, doc has local access, or an abo covers it */
	public boolean hasDocAccess(PdfDocument doc) {
		if (doc == null)
			return false;
		PdfGroup group = doc.getGroup();
		if (group != null && group.getProperties().isFree())
			return true;
		PdfGroup parent = null;
		App app = App.get();
		if (group != null && group.getParentGroupId() >= 0 && app != null && app.getState() != null && app.getState().getPdfPlaces() != null)
			parent = app.getState().getPdfPlaces().findGroupById(group.getParentGroupId());
		if (parent != null && parent.getProperties().isFree())
			return true;
		synchronized (this) {
			if (mLocalDocAccess.contains(doc.getId()))
				return true;
			Set<String> abos = mGroupAbos.get(doc.getGroupId());
			if (abos != null && !abos.isEmpty())
				return true;
			abos = parent != null ? mGroupAbos.get(parent.getGroupId()) : null;
			if (abos != null && !abos.isEmpty())
				return true;
		}
		for (ExternalAbo abo : getExternalAbos()) {
			if (!abo.isExpired() && abo.hasDocAccess(doc))
				return true;
		}
		return false;
	}

	/** doc stays readable on this device (it was downloaded with access) */
	public void grantLocalDocAccess(PdfDocument doc) {
		if (doc == null)
			return;
		boolean changed;
		synchronized (this) {
			changed = mLocalDocAccess.add(doc.getId());
			if (changed)
				save();
		}
		if (changed)
			EV.post(EV_DOC_ACCESS_UPDATED, this);
	}

	/** withdraws the local access of doc (its download is gone) */
	public void revokeLocalDocAccess(PdfDocument doc) {
		if (doc == null)
			return;
		boolean changed;
		synchronized (this) {
			changed = mLocalDocAccess.remove(doc.getId());
			if (changed)
				save();
		}
		if (changed)
			EV.post(EV_DOC_ACCESS_UPDATED, this);
	}

	/** product is valid (or not) for the documents of these groups */
	public void reportAboStatus(int[] groupIds, String product, boolean valid) {
		if (groupIds == null)
			return;
		String key = product != null ? product : "";
		boolean changed = false;
		synchronized (this) {
			for (int id : groupIds) {
				Set<String> products = mGroupAbos.get(id);
				if (valid) {
					if (products == null)
						mGroupAbos.put(id, products = new HashSet<String>());
					changed |= products.add(key);
				} else if (products != null) {
					changed |= products.remove(key);
					if (products.isEmpty())
						mGroupAbos.remove(id);
				}
			}
			if (changed)
				save();
		}
		if (changed)
			EV.post(EV_DOC_ACCESS_UPDATED, this);
	}

	public synchronized List<ExternalAbo> getExternalAbos() {
		return new ArrayList<ExternalAbo>(mExternalAbos);
	}

	/** stores abo; an abo of the same class with the same uid is replaced */
	public synchronized void addExternalAbo(ExternalAbo abo) {
		if (abo == null || mExternalAbos.contains(abo))
			return;
		String uid = abo.getExternalAboUid();
		if (uid != null) {
			for (int i = mExternalAbos.size() - 1; i >= 0; i--) {
				ExternalAbo other = mExternalAbos.get(i);
				if (other.getClass() == abo.getClass() && uid.equals(other.getExternalAboUid()))
					mExternalAbos.remove(i);
			}
		}
		mExternalAbos.add(abo);
	}

	public synchronized void removeExternalAbo(ExternalAbo abo) {
		if (mExternalAbos.remove(abo))
			save();
	}

	/** the stored abos whose check is due, see ExternalAbo.isCheckDue */
	public synchronized List<ExternalAbo> getExternalAbosToCheck() {
		List<ExternalAbo> due = new ArrayList<ExternalAbo>();
		long now = System.currentTimeMillis();
		for (ExternalAbo abo : mExternalAbos) {
			if (abo.isCheckDue(now))
				due.add(abo);
		}
		return due;
	}

	protected synchronized void load() {
		if (!mFile.isFile())
			return;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mFile)))) {
			if (in.readInt() != STORE_VERSION)
				return;
			int n = in.readInt();
			for (int i = 0; i < n; i++)
				mLocalDocAccess.add(in.readInt());
			n = in.readInt();
			for (int i = 0; i < n; i++) {
				int group = in.readInt();
				int m = in.readInt();
				Set<String> products = new HashSet<String>();
				for (int j = 0; j < m; j++)
					products.add(in.readUTF());
				mGroupAbos.put(group, products);
			}
			n = in.readInt();
			for (int i = 0; i < n; i++) {
				String cls = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				try {
					ExternalAbo abo = (ExternalAbo) Class.forName(cls).getDeclaredConstructor().newInstance();
					DataInputStream ain = new DataInputStream(new ByteArrayInputStream(data));
					abo.readState(ain);
					if (abo.deserialize(ain))
						mExternalAbos.add(abo);
				} catch (Throwable t) {
					// an abo class this build no longer has is dropped
				}
			}
		} catch (Exception e) {
			mLocalDocAccess.clear();
			mGroupAbos.clear();
			mExternalAbos.clear();
		}
	}

	public synchronized boolean save() {
		File tmp = new File(mFile.getPath() + ".tmp");
		try {
			mFile.getParentFile().mkdirs();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
				out.writeInt(STORE_VERSION);
				out.writeInt(mLocalDocAccess.size());
				for (int id : mLocalDocAccess)
					out.writeInt(id);
				out.writeInt(mGroupAbos.size());
				for (Map.Entry<Integer, Set<String>> e : mGroupAbos.entrySet()) {
					out.writeInt(e.getKey());
					out.writeInt(e.getValue().size());
					for (String p : e.getValue())
						out.writeUTF(p);
				}
				List<byte[]> blobs = new ArrayList<byte[]>();
				List<String> classes = new ArrayList<String>();
				for (ExternalAbo abo : mExternalAbos) {
					try {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						DataOutputStream aout = new DataOutputStream(bytes);
						abo.writeState(aout);
						if (!abo.serialize(aout))
							continue;
						aout.flush();
						blobs.add(bytes.toByteArray());
						classes.add(abo.getClass().getName());
					} catch (Exception notYetComplete) {
						// an abo whose data is not complete yet (before its first check) is not stored
					}
				}
				out.writeInt(blobs.size());
				for (int i = 0; i < blobs.size(); i++) {
					out.writeUTF(classes.get(i));
					out.writeInt(blobs.get(i).length);
					out.write(blobs.get(i));
				}
			}
			return tmp.renameTo(mFile);
		} catch (Exception e) {
			tmp.delete();
			return false;
		}
	}
}
