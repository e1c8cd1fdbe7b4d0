/*
 * Keeps the number of downloaded documents under a user-set limit by deleting the earliest
 * recorded ones. A zip-dir-ready event or a change of the limit calls checkDocumentsToDelete,
 * which starts a worker thread. The worker loads the stored id-to-date list from shared
 * preferences, appends the newly ready document with the current time, deletes entries from the
 * front until the count fits, and writes the list back. Requests that arrive during a pass are
 * queued and handled by the same thread in order. init must run first: without a context the limit
 * falls back to 10 and nothing is stored.
 */
package com.obnomex.baseapp.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.baseapp.events.EventAutoDelete;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.download.zip.ZipDir;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager if app is allowed to download more docs (maxSetting)
 * Will upon new doc download check if old docs need to be deleted and then delete these.
 */
public enum AutoDeleteManager {
    /**
     * The single enum constant makes this a process-wide singleton; its monitor is the lock shared
     * by checkDocumentsToDelete and the worker.
     */
    INSTANCE;

    /**
     * The same pattern writes and parses the stored dates, so changing it makes existing entries
     * fail to parse, which ends every pass before anything is deleted.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    public static final int MAX_DOCUMENT_COUNT = 30;
    public static final int MIN_DOCUMENT_COUNT = 1;
    public static final String TAG = AutoDeleteManager.class.getSimpleName();
    /**
     * Orders documents by full release date, earliest first.
     */
    public static Comparator<PdfDocument> AUTO_DELETE_DOC_DATE_COMPARATOR = (pdf1, pdf2) -> pdf1.getReleaseDateFull().compareTo(pdf2.getReleaseDateFull());
    public static final String EV_AUTO_DELETE_EVENT = "evAutoDeleteEvent";
    /**
     * Rebuilt from preferences at the start of every pass; its iteration order is the stored
     * order, which decides which documents are deleted first.
     */
    private Map<PdfDocumentArchived, Date> documentDates;
    private Context context;
    /**
     * Non-null while a worker runs; it is set and cleared only under the instance lock.
     */
    private Thread thread;
    /**
     * Zip dir of the document the current pass should record; null for a pass started by a limit
     * change.
     */
    private ZipDir zipDir;
    private final List<ZipDir> pendingZipDirs = new ArrayList<ZipDir>();

    /**
     * Each loop runs one pass, then, holding the same lock that checkDocumentsToDelete takes,
     * either clears thread and exits or takes the next queued zip dir. Doing both in one
     * synchronized block means no request can be queued after the last emptiness check and then be
     * left without a worker.
     */
    private final Runnable deleteTask = new Runnable() {
        @Override
        public void run() {
            try {
                while (true) {
                    deleteOldDocuments();
                    synchronized (AutoDeleteManager.this) {
                        if (pendingZipDirs.isEmpty()) {
                            thread = null;
                            return;
                        }
                        zipDir = pendingZipDirs.remove(0);
                    }
                }
            } catch (Exception e) {

            }
        }
    };

    private final EvReceiver eventReceiver = new EvReceiver() {
        @Override
        public boolean uiEvent(String event, Object data) {
            // The event data is cast to ZipDir, so a payload of any other type throws here.
            if ("evZipDirReady".equalsIgnoreCase(event)) {
                checkDocumentsToDelete((ZipDir) data);
            }
            return true;
        }
    };

    public boolean isDownloadingDisabled() {
        // A limit of 0, which saveMaxDocumentCount accepts, means no document may be kept.
        return getMaxDocumentCount() == 0;
    }

    public void init(Context context) {
        if (context == null) {
            return;
        }

        // The application context is kept rather than the caller's, so the long-lived singleton
        // does not hold an Activity.
        this.context = context.getApplicationContext();
        // Until this runs, no zip-ready events arrive and the preference lookups fall back to
        // their defaults.
        EV.register("evZipDirReady", eventReceiver);
    }

    public synchronized void checkDocumentsToDelete(ZipDir zipDir) {

        // Only one pass runs at a time; a request arriving during a pass is queued together with
        // its zip dir and handled after the running pass.
        if (thread != null) {
            //if one check in progress queue it
            pendingZipDirs.add(zipDir);
            return;
        }

        // The worker reads this field; it is set before start so the first pass sees it.
        this.zipDir = zipDir;
        thread = new Thread(deleteTask);
        thread.start();
    }

    public int getMaxDocumentCount() {

        // The default of 10 applies when init has not run or no value has been stored.
        int maxDocsCount = 10;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("autoDeleteMangerSP", Context.MODE_MULTI_PROCESS);
            maxDocsCount = sp.getInt("spParamMaxDocumentCount", 10);
        }

        return maxDocsCount;
    }

    public void saveMaxDocumentCount(int count) {

        // Negative counts are ignored; 0 is stored and disables downloading.
        if (count < 0) {
            return;
        }

        if (context == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("autoDeleteMangerSP", Context.MODE_MULTI_PROCESS);
        sp.edit().putInt("spParamMaxDocumentCount", count).apply();

        // Runs a pass without a new document so the stored list is trimmed to the new limit:
        // lowering it from 10 to 3 with 5 recorded documents deletes the first 2 recorded.
        checkDocumentsToDelete(null);
    }

    private Map<PdfDocumentArchived, Date> loadDocumentDates() throws ParseException {

        Map<Integer, String> noArchDatas;
        Map<PdfDocumentArchived, Date> datas = new LinkedHashMap<PdfDocumentArchived, Date>();
        if (context == null) {
            noArchDatas = new LinkedHashMap<Integer, String>();
        } else {
            SharedPreferences sp = context.getSharedPreferences("autoDeleteMangerSP", Context.MODE_MULTI_PROCESS);
            String docData = sp.getString("spParamDocumentData", "");
            noArchDatas = new LinkedHashMap<Integer, String>();
            if (!docData.isEmpty()) {
                // Without "&&" the whole string is one entry. Otherwise split drops the trailing
                // empty piece and blank pieces are skipped below, so "7#d1&&9#d2&&" yields ids 7
                // and 9 in that order.
                String[] splitsFirst = new String[]{docData};
                if (docData.contains("&&")) {  //all the elements of docDatas
                    splitsFirst = docData.split("&&");
                }
                for (int x = 0; x < splitsFirst.length; x++) {
                    if (!splitsFirst[x].trim().isEmpty()) {
                        String[] splitsSecond = splitsFirst[x].split("#"); //id#date: id = the id of document, date = stored date
                        // A non-numeric id or a piece without '#' throws, and the pass ends
                        // without deleting anything.
                        noArchDatas.put(Integer.parseInt(splitsSecond[0]), splitsSecond[1]);
                    }
                }
            }
        }

        //bring it together
        ArchiveModel am = App.get().archive();
        PdfPlaces places = App.get().getState().getPdfPlaces();
        // Each stored id is resolved to its document and then to its archived form, and the
        // LinkedHashMap keeps the stored order.
        for (Integer x : noArchDatas.keySet()) {
            PdfDocument nADoc = places.findDocumentById(x);
            PdfDocumentArchived amDoc = am.getArchivedDoc(nADoc);
            datas.put(amDoc, dateFormat.parse(noArchDatas.get(x)));
        }
        return datas;
    }

    private void saveDocumentDates(Map<PdfDocumentArchived, Date> documentDates) {

        if (context != null && documentDates != null) {

            StringBuilder keysAndValues = new StringBuilder();
            for (PdfDocumentArchived doc : documentDates.keySet()) {
                // Entries whose date is null are skipped; deleteOldDocuments sets the dates of
                // deleted documents to null, so they drop out of the stored list here.
                if (doc != null && documentDates.get(doc) != null) {
                    keysAndValues.append(doc.getId());
                    keysAndValues.append("#");
                    keysAndValues.append(dateFormat.format(documentDates.get(doc)));
                    keysAndValues.append("&&");
                }
            }
            String store = keysAndValues.toString();

            SharedPreferences sp = context.getSharedPreferences("autoDeleteMangerSP", Context.MODE_MULTI_PROCESS);
            sp.edit().putString("spParamDocumentData", store).apply(); //format: "id#date&&id#date&&", empty if no docs
        }
    }

    private PdfDocumentArchived findArchivedDocForZip(ZipDir dir) {

        if (dir == null) {
            return null;
        }

        PdfDocumentArchived zipDoc = null; //einfach mal finden wem die zipdir gehoert

        // Only merged archive documents whose zip dir has STATUS_READY are considered.
        List<PdfDocumentArchived> docs = App.get().archive().getDocumentsMerged(App.get().getState().getPdfPlaces().getAllDocs(), true, null);
        List<PdfDocumentArchived> downloadedDocs = new ArrayList<PdfDocumentArchived>();
        for (PdfDocumentArchived doc : docs) {
            ZipDir zD = App.get().getZipDirForDoc(doc);
            if (zD == null || zD.getStatus() != ZipDir.STATUS_READY) {
                continue; //skip docs whose zip dir is not ready
            }
            downloadedDocs.add(doc);
        }
        // Matches on pdf id; if several match, the last one wins, and the result is null when none
        // matches.
        for (PdfDocumentArchived doc : downloadedDocs) {
            ZipDir zD = App.get().getZipDirForDoc(doc);
            if (zD != null && doc != null) {
                if (zD.getPdfId() == dir.getPdfId()) {
                    zipDoc = doc;
                }
            }
        }

        return zipDoc;
    }

    private void deleteOldDocuments() {

        try {
            documentDates = loadDocumentDates();

            //add doc for zip
            if (zipDir != null) {
                // Putting a document that is already recorded refreshes its date but keeps its
                // position, while a new document goes to the end, so the newest is deleted last.
                PdfDocumentArchived currentPdf = findArchivedDocForZip(zipDir);
                documentDates.put(currentPdf, new Date());
            }

            int maxDocs = getMaxDocumentCount();

            // With a limit of 10 and 11 entries this gives -1, so exactly one document, the first
            // in stored order, is deleted.
            int docsToDelete = maxDocs - documentDates.size(); //if result negative = still more documents on device than allowed
            if (docsToDelete < 0) {

                int numberToDelete = documentDates.size() - maxDocs;
                for (PdfDocumentArchived doc : documentDates.keySet()) {
                    // Replacing a value while iterating the keySet is not a structural change, so
                    // iteration continues; the null date makes saveDocumentDates leave this entry
                    // out.
                    documentDates.put(doc, null);
                    deleteDocument(doc);
                    --numberToDelete;
                    if (numberToDelete == 0) {
                        break;
                    }
                }

                saveDocumentDates(documentDates);

                // Listeners are notified only when at least one document was deleted.
                EV.post(EV_AUTO_DELETE_EVENT, new EventAutoDelete());

            } else {

                //else nothing to delete, but store the doc dates
                saveDocumentDates(documentDates);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes the document, its zip dir and its bookmarks.
     *
     * @param doc
     */
    private void deleteDocument(PdfDocumentArchived doc) {

        if (doc == null) {
            return;
        }

        //hide doc in archive
        App.get().archive().setDocVisibility(doc, false);

        if (BookmarksManager.get() != null) {
            BookmarksManager.get().loadData(); // reload bookmark data
        }

        //delete doc and zipdir and its pdf and all its bookmarks
        App.get().archive().removeDocument(doc);

        // revoke local access to the document
        App.get().abo().revokeLocalDocAccess(doc);

        // The zip dir is looked up after the document is removed from the archive and revoked,
        // then deleted; its bookmarks are dropped last by document id.
        ZipDir zipDir = App.get().getZipDirForDoc(doc);
        zipDir.delete();

        if (BookmarksManager.get() != null) {
            BookmarksManager.get().removeBookmarksForDoc(doc.getId());
        }
    }
}
