/*
 * Keeps a map from group id to lists of PdfDocument entries and stores the whole map as one binary
 * blob in slot 1 of the encrypted storage it extends. Adding a single document saves at once. Bulk
 * adds change only memory until save() runs, for example at the end of clearUnusedDocuments.
 * containsDocument loads from storage when the map is empty, while getHistorialDocuments reads
 * only memory, so it sees stored data only after load() or containsDocument has run.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.util.SparseArray;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoricalRestoreManager extends CryptedStorage {

    //VARIABLES
    private SparseArray<List<PdfDocument>> documentsByGroup;

    public HistoricalRestoreManager(String file, byte[] encryptionCode) {
        super(file, encryptionCode);
        this.documentsByGroup = new SparseArray<>();
        setHardwareEnc(true);
    }

    public void addHistoricalIssue(PdfDocument issue, int group) {
        this.addDocumentToGroup(issue, group, true);
    }

    /**
     * Bulk add that leaves saving to the caller; a null collection is ignored and null entries are
     * skipped by addDocumentToGroup.
     */
    public void addHistoricalIssues(Collection<PdfDocument> issues, int group) {
        if (issues == null)
            return;

        for (PdfDocument doc : issues)
            addDocumentToGroup(doc, group, false);
    }

    /**
     * Each document is looked up in the group given by its own getGroupId(), not the group it was
     * added under. A copy filed under another id stays. A null collection returns without saving;
     * otherwise save() runs once, even if nothing was removed.
     */
    public void clearUnusedDocuments(Collection<PdfDocument> documents) {
        if (documents == null)
            return;

        for (PdfDocument doc : documents) {
            List<PdfDocument> mDocuments = documentsByGroup.get(doc.getGroupId());
            if (mDocuments != null && mDocuments.contains(doc)) {
                mDocuments.remove(doc);
                // An emptied list stays in the map and is saved as a group with zero documents.
                documentsByGroup.put(doc.getGroupId(), mDocuments);
            }
        }

        save();
    }

    /**
     * The save flag lets single adds persist at once while bulk adds defer to one later save.
     */
    private void addDocumentToGroup(PdfDocument doc, int group, boolean save) {
        if (doc == null)
            return;

        List<PdfDocument> documents = documentsByGroup.get(group);
        // A fresh list is put into the map only together with its first document, so no empty
        // group is created here.
        if (documents == null)
            documents = new ArrayList<>();

        if (!documents.contains(doc)) {
            documents.add(doc);
            documentsByGroup.put(group, documents);
        }
        if(save){
            save();
        }
    }

    public boolean containsDocument(PdfDocument doc) {
        if (doc == null)
            return false;

        // An empty map counts as not loaded yet, so while storage holds no groups, every call
        // loads again.
        if (documentsByGroup.size() == 0) {
            load();
        }

        if (documentsByGroup.get(doc.getGroupId()) != null)
            return documentsByGroup.get(doc.getGroupId()).contains(doc);
        else
            return false;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter what save() writes; null for a
     * null group or an unknown group id.
     */
    public List<PdfDocument> getHistorialDocuments(PdfGroup group) {
        if (group == null)
            return null;

        return documentsByGroup.get(group.getGroupId());
    }

    @Override
    public synchronized boolean load() {
        // Cleared first, so a failed super.load() leaves the map empty and a parse error leaves
        // only the groups read before it.
        documentsByGroup.clear();

        if (!super.load())
            return false;

        try {
            // Layout of slot 1: int group count, then per group its int id, an int document count
            // and that many PdfDocument records; save() writes the same layout.
            byte[] allData = getBin(1);

            // A missing blob counts as success with no groups.
            if (allData != null) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(allData));
                int sparseSize = stream.readInt();

                for (int i = 0; i < sparseSize; i++) {
                    int groupId = stream.readInt();
                    int listSize = stream.readInt();
                    List<PdfDocument> tmpDocuments = new ArrayList<>();
                    for (int j = 0; j < listSize; j++) {
                        PdfDocument doc = PdfDocument.deserialize(stream);
                        tmpDocuments.add(doc);
                    }
                    documentsByGroup.put(groupId, tmpDocuments);
                }
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public synchronized boolean save() {
        boolean returnValue = false;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream objOut = new DataOutputStream(out);
            // SparseArray index order is ascending key order, so groups are written sorted by id.
            objOut.writeInt(documentsByGroup.size());
            for (int i = 0; i < documentsByGroup.size(); i++) {
                objOut.writeInt(documentsByGroup.keyAt(i));
                List<PdfDocument> d = documentsByGroup.valueAt(i);
                objOut.writeInt(d.size());
                for (int j = 0; j < d.size(); j++) {
                    PdfDocument doc = d.get(j);
                    doc.serialize(objOut);
                }
            }

            setBin(1, out.toByteArray());

            // Reached only when serialization succeeded; any throwable leaves the result false.
            returnValue = super.save();
        } catch (Throwable t) {
        }

        return returnValue;
    }

    /**
     * Fills in defaults before handing the JSON to PdfDocument.fromJSON; the passed object itself
     * is changed.
     */
    public static PdfDocument pdfDocumentFromJSON(JSONObject object, PdfGroup group, PdfPlaces places) throws JSONException {
        if (!object.has("media_size")) { //no media size
            object.put("media_size", 0);
        }
        if (!object.has("pdf_size")) { //no pdf size
            object.put("pdf_size", 0);
        }
        // A missing or empty release_date_full is rebuilt from release_date_full_ts, read as
        // seconds: 86400 becomes 86400000 ms, formatted as 02/01/70 in a UTC time zone. If neither
        // key exists, the field stays absent.
        if (!object.has("release_date_full") || object.getString("release_date_full").length() == 0) {
            if (object.has("release_date_full_ts")) {
                long value = object.getLong("release_date_full_ts");
                Date date = new Date(value*1000);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy");
                object.put("release_date_full", simpleDateFormat.format(date));
            }
        }
        return PdfDocument.fromJSON(object, group, places);
    }
}
