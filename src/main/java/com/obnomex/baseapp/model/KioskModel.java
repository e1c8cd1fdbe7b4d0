/*
 * Sorts the documents of every PdfPlaces group into main, supplement and demo lists by each
 * group's unique key. It also keeps a list of all documents and a list of those whose zip
 * directory is ready. loadModel, run by the Model base class on its executor, clears and refills
 * all lists under the instance lock, and the synchronized getters return copies of them. The
 * static and unsynchronized helpers classify a single document by its group key without touching
 * the lists.
 */
package com.obnomex.baseapp.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.download.zip.ZipDir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KioskModel extends Model {
    public static final String TAG = KioskModel.class.getSimpleName();

    public static final String MAGAZINE_GROUP_KEY = "magazine";
    public static final String MAIN_GROUP_KEY = "main";
    public static final String SUPPLEMENTS_GROUP_KEY = "prospect";
    public static final String DEMO_GROUP_KEY = "demo";
    public static final String[] DEMO_PRODUCTS = new String[]{"demo"};
    /**
     * Matches only the main key, ignoring case. Unlike loadModel, it returns false for a document
     * in a magazine group, and it also returns false for a null document.
     */
    public static boolean isMainGroupDoc(PdfDocument doc) {
        if (doc == null) return false;

        PdfGroup docGroup = doc.getGroup();
        String unKey = docGroup.getProperties().getUniqueKey();

        return MAIN_GROUP_KEY.equalsIgnoreCase(unKey);
    }

    private static KioskModel instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized KioskModel get() {
        if (instance == null) instance = new KioskModel();
        return instance;
    }

    private List<PdfDocumentArchived> allDocuments = new ArrayList<>();
    private List<PdfDocumentArchived> mainDocuments = new ArrayList<>();
    private List<PdfDocumentArchived> supplementDocuments = new ArrayList<>();
    private List<PdfDocumentArchived> demoDocuments = new ArrayList<>();
    /**
     * Stays null until the first loadModel run assigns it.
     */
    private List<PdfDocumentArchived> downloadedDocuments;

    /**
     * Get a list of all downloaded {@link PdfDocumentArchived} objects from
     * the provided list.
     */
    public List<PdfDocumentArchived> fetchDownloadedDocs(
            List<PdfDocumentArchived> docsToTest
    ) {
        // Keeps input order, so a sorted input gives a sorted result. A document counts as
        // downloaded when its zip directory exists with STATUS_READY and its group key is not
        // demo. A null input yields an empty list.
        ArrayList<PdfDocumentArchived> downloadedArchivedDocs = new ArrayList<>();

        if (docsToTest == null) return downloadedArchivedDocs;
        for (PdfDocumentArchived doc : docsToTest) {
            ZipDir zipDirForDocument = App
                    .get().getZipDirForDoc(doc);
            PdfGroup docGroup = doc.getGroup();
            String unKey = docGroup.getProperties().getUniqueKey();
            boolean isDemo = DEMO_GROUP_KEY.equalsIgnoreCase(unKey);

            if (zipDirForDocument != null &&
                    zipDirForDocument.getStatus() == ZipDir.STATUS_READY) {
                if (!isDemo) downloadedArchivedDocs.add(doc);
            }
        }
        return downloadedArchivedDocs;
    }

    /**
     * Each getter copies under the instance lock, so a caller never sees a list while loadModel is
     * clearing or refilling it.
     */
    public synchronized List<PdfDocumentArchived> getAllDocuments() {
        return new ArrayList<>(allDocuments);
    }

    public synchronized List<PdfDocumentArchived> getDemoDocuments() {
        return new ArrayList<>(demoDocuments);
    }

    public synchronized List<PdfDocumentArchived> getDownloadedDocuments() {
        return new ArrayList<>(downloadedDocuments);
    }

    public synchronized List<PdfDocumentArchived> getMainDocuments() {
        return new ArrayList<>(mainDocuments);
    }

    public synchronized List<PdfDocumentArchived> getSupplementDocuments() {
        return new ArrayList<>(supplementDocuments);
    }

    /**
     * true if group key equals {@link #DEMO_GROUP_KEY} or
     * {@link #SUPPLEMENTS_GROUP_KEY}
     */
    public boolean isFreeDoc(PdfDocument doc) {
        // Null documents and documents without a group are never free.
        if (doc == null) return false;
        PdfGroup docGroup = doc.getGroup();
        if (docGroup == null) return false;
        String unKey = docGroup.getProperties().getUniqueKey();
        boolean supplement = SUPPLEMENTS_GROUP_KEY.equalsIgnoreCase(unKey);
        boolean demo = DEMO_GROUP_KEY.equalsIgnoreCase(unKey);

        return supplement || demo;
    }

    /**
     * Returns true if the provided document is the newest file in the main
     * group.
     */
    public synchronized boolean isNewestDoc(PdfDocument doc) {
        // Compares against the first entry of mainDocuments, in the order that
        // RELEASE_DATE_COMPARATOR gives. Any document whose full release-date string equals that
        // entry's matches, even one from another group. With no main documents, the answer is
        // false.
        if (doc == null) return false;
        if (mainDocuments == null || mainDocuments.isEmpty()) return false;
        String newestDate = mainDocuments.get(0).getReleaseDateFullStr();
        String checkDate = doc.getReleaseDateFullStr();

        return checkDate.equals(newestDate);
    }

    @Override
    public synchronized State loadModel() {
        PdfPlaces places = App.get().getState().getPdfPlaces();
        ArchiveModel archive = App.get().archive();

        // The lists are cleared before refilling, so a failure partway leaves them partly filled.
        // The exception then reaches Model.run, which records ERROR.
        allDocuments.clear();
        mainDocuments.clear();
        supplementDocuments.clear();
        demoDocuments.clear();

        for (PdfGroup grp : places.getGroups()) {
            // Each group's merged documents are computed once and added to allDocuments at the end
            // of the loop, whatever the key, including demo groups and unknown keys.
            List<PdfDocumentArchived> archivedDocs = archive.getDocumentsMerged(
                    grp, grp.getDocuments(), true, null);

            String unKey = grp.getProperties().getUniqueKey();
            // Both the main key and the magazine key count as main.
            boolean main = MAIN_GROUP_KEY.equalsIgnoreCase(unKey)
                    || MAGAZINE_GROUP_KEY.equalsIgnoreCase(unKey);
            boolean supplement = SUPPLEMENTS_GROUP_KEY.equalsIgnoreCase(
                    unKey);
            boolean demo = DEMO_GROUP_KEY.equalsIgnoreCase(unKey);

            if (main) {
                mainDocuments.addAll(archivedDocs);
            } else if (supplement) {
                // Supplements come from archive.getArchivedDoc on each raw group document rather
                // than from the merged list. allDocuments still receives the merged list for this
                // group.
                for(PdfDocument doc : grp.getDocuments()){
                    supplementDocuments.add(archive.getArchivedDoc(doc));
                }
            } else if (demo) {
                demoDocuments.addAll(archivedDocs);
            }
            allDocuments.addAll(archivedDocs);
        }

        // All four lists use the same comparator; isNewestDoc relies on this when it reads the
        // first main entry.
        Collections.sort(allDocuments, PdfDocument.RELEASE_DATE_COMPARATOR);
        Collections.sort(mainDocuments, PdfDocument.RELEASE_DATE_COMPARATOR);
        Collections.sort(supplementDocuments, PdfDocument.RELEASE_DATE_COMPARATOR);
        Collections.sort(demoDocuments, PdfDocument.RELEASE_DATE_COMPARATOR);

        // Runs after sorting so the downloaded list keeps release-date order; demo documents are
        // dropped there.
        downloadedDocuments = fetchDownloadedDocs(allDocuments);

        return State.LOADED;
    }
}
