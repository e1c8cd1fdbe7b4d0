package com.obnomex.p4p.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The downloaded documents, stored on the device so that an issue stays listed and readable after
 * the places feed no longer names it. Merges them with the feed's documents.
 */
public class ArchiveModel {

	protected static final int STORE_VERSION = 1;

	protected final File mFile;
	protected final Map<Integer, PdfDocumentArchived> mDocs = new LinkedHashMap<Integer, PdfDocumentArchived>();

	public ArchiveModel(File file) {
		mFile = file;
		load();
	}

	protected synchronized void load() {
		mDocs.clear();
		if (!mFile.isFile())
			return;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mFile)))) {
			if (in.readInt() != STORE_VERSION)
				return;
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				PdfDocumentArchived d = PdfDocumentArchived.deserializeArchived(in);
				mDocs.put(d.getId(), d);
			}
		} catch (Exception e) {
			mDocs.clear();
		}
	}

	protected synchronized boolean save() {
		File tmp = new File(mFile.getPath() + ".tmp");
		try {
			mFile.getParentFile().mkdirs();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
				out.writeInt(STORE_VERSION);
				out.writeInt(mDocs.size());
				for (PdfDocumentArchived d : mDocs.values()) {
					out.writeBoolean(d.mVisible);
					d.serialize(out);
				}
			}
			return tmp.renameTo(mFile);
		} catch (Exception e) {
			tmp.delete();
			return false;
		}
	}

	/** keeps doc (replacing an earlier version of it) as downloaded and visible */
	public synchronized void addDocument(PdfDocument doc) {
		if (doc == null)
			return;
		mDocs.put(doc.getId(), new PdfDocumentArchived(doc));
		save();
	}

	/** the archived document with this id, null if none */
	public synchronized PdfDocument getDocument(int id) {
		return mDocs.get(id);
	}

	/** the archive's version of doc, or doc itself as an archived document if it was never stored */
	public synchronized PdfDocumentArchived getArchivedDoc(PdfDocument doc) {
		if (doc == null)
			return null;
		PdfDocumentArchived d = mDocs.get(doc.getId());
		if (d != null)
			return d;
		return doc instanceof PdfDocumentArchived ? (PdfDocumentArchived) doc : new PdfDocumentArchived(doc);
	}

	public List<PdfDocumentArchived> getDocumentsMerged(List<PdfDocument> docs, boolean addArchived, Comparator<? super PdfDocumentArchived> order) {
		return getDocumentsMerged(null, docs, addArchived, order);
	}

	/**
	 * docs as archived documents, plus (addArchived) the visible stored documents of group (of any
	 * group when null) that docs lacks; sorted by order when given, else in that sequence.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMerged(PdfGroup group, List<PdfDocument> docs, boolean addArchived, Comparator<? super PdfDocumentArchived> order) {
		List<PdfDocumentArchived> merged = new ArrayList<PdfDocumentArchived>();
		Set<Integer> ids = new HashSet<Integer>();
		if (docs != null) {
			for (PdfDocument doc : docs) {
				if (doc != null && ids.add(doc.getId()))
					merged.add(getArchivedDoc(doc));
			}
		}
		if (addArchived) {
			for (PdfDocumentArchived d : mDocs.values()) {
				if (d.isVisible() && !ids.contains(d.getId()) && (group == null || d.getGroupId() == group.getGroupId())) {
					ids.add(d.getId());
					merged.add(d);
				}
			}
		}
		if (order != null)
			Collections.sort(merged, order);
		return merged;
	}

	/** shows or hides a stored document in merged lists */
	public synchronized void setDocVisibility(PdfDocument doc, boolean visible) {
		PdfDocumentArchived d = doc != null ? mDocs.get(doc.getId()) : null;
		if (d != null && d.mVisible != visible) {
			d.mVisible = visible;
			save();
		}
	}

	/** forgets a stored document; its files are the zip dir's */
	public synchronized void removeDocument(PdfDocument doc) {
		if (doc != null && mDocs.remove(doc.getId()) != null)
			save();
	}
}
