package com.obnomex.baseapp.xmlfeatures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.HttpHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BookmarksManager extension that supports add and removal of multiple bookmarks
 * <p/>
 * contains file modifier to keep bookmarkfiles unique. format: <documentType>_<document>_<time>_<page>_<articleId>
 */
@SuppressLint("NewApi")
public class MerkzettelManager extends BookmarksManager {
    public static final boolean DBG = false;
    public static final String EV_UPDATE_DONE = "EvMerkzettelUpdated";
    public static final String EV_UPDATE_FAILED = "EvMerkzettelUpdateFailed";
    public static final String EV_DELETE_DONE = "EvMerkzettelDeleted";
    private static Executor executor = Executors.newSingleThreadExecutor();
    private static Context appContext;

    private List<Bookmark> removedBookmarks = new ArrayList<Bookmark>();
    PlatformTask platformTask = null;
    private WeakHashMap<MerkzetelManagerListener, Void> listeners = new WeakHashMap<MerkzetelManagerListener, Void>();

    protected MerkzettelManager() {
        // hide

    }

    public interface MerkzetelManagerListener {
        void bookmarkUpdated(Bookmark bookmark);
    };


    public static void addBookmarkToPlatformPending(Bookmark addedBookmark, boolean add) {

        boolean changed = false;
        boolean toAddChanged = false;
        boolean toRemoveChanged = false;
        JSONArray itemsToAdd = getItemsToAdd();
        JSONArray itemsToRemove = getItemsToRemove();
        JSONObject addJson = bookmarkToJson(addedBookmark);
        int indexToAdd = -1;
        int indexToRemove = -1;
        try {
            for (int i = 0; i < itemsToAdd.length(); i++) {
                JSONObject object = itemsToAdd.optJSONObject(i);
                if (object != null) {
                    if ((object.optInt("document") == addJson.optInt("document")) && (object.optInt("page") == addJson.optInt("page")) && (object.optString("article").equals(addJson.optString("article")))) {
                        indexToAdd = i;
                        break;
                    }
                }
            }

            for (int i = 0; i < itemsToRemove.length(); i++) {
                JSONObject object = itemsToRemove.optJSONObject(i);
                if (object != null) {
                    if ((object.optInt("document") == addJson.optInt("document")) && (object.optInt("page") == addJson.optInt("page")) && (object.optString("article").equals(addJson.optString("article")))) {
                        indexToRemove = i;
                        break;
                    }
                }
            }

            if (add) {
                if (indexToAdd == -1) {
                    // not added yet so add
                    itemsToAdd.put(addJson);
                    toAddChanged = true;
                }
                if (indexToRemove != -1) {
                    // but also in remove list so remove it there
                    itemsToRemove.put(indexToRemove, null);
                    toRemoveChanged = true;
                }
            } else {
                if (indexToRemove == -1) {
                    itemsToRemove.put(addJson);
                    toRemoveChanged = true;
                }
                if (indexToAdd != -1) {
                    // but also in add list so remove it there
                    itemsToAdd.put(indexToAdd, null);
                    toAddChanged = true;
                }
            }
        } catch (JSONException e) {

            // ignore bookmark is lost
        }
        changed = toAddChanged || toRemoveChanged;
        if (changed) {
            SharedPreferences pref = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = pref.edit();
            if (toAddChanged) {
                JSONArray toStore = new JSONArray();
                for (int i = 0; i < itemsToAdd.length(); i++) {
                    JSONObject object = itemsToAdd.optJSONObject(i);
                    if (object != null) {
                        toStore.put(object);
                    }
                }
                edit.putString("itemsToAdd", toStore.toString());
            }
            if (toRemoveChanged) {
                JSONArray toStore = new JSONArray();
                for (int i = 0; i < itemsToRemove.length(); i++) {
                    JSONObject object = itemsToRemove.optJSONObject(i);
                    if (object != null) {
                        toStore.put(object);
                    }
                }
                edit.putString("itemsToRemove", toStore.toString());
            }
            edit.commit();
        }
    }

    private void syncAddToPlatform(Bookmark bookmark) {
        AddPlatformTask task = new AddPlatformTask(bookmark);
        task.executeOnExecutor(executor);
    }

    private static synchronized JSONArray getItemsToAdd() {
        String toAdd = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).getString("itemsToAdd", null);
        if (toAdd != null) {
            try {
                return new JSONArray(toAdd);
            } catch (JSONException e) {
                return new JSONArray();
            }
        }

        return new JSONArray();
    }

    private static synchronized JSONArray getItemsToRemove() {
        String toAdd = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).getString("itemsToRemove", null);
        if (toAdd != null) {
            try {
                return new JSONArray(toAdd);
            } catch (JSONException e) {
                return new JSONArray();
            }
        }

        return new JSONArray();
    }

    public static String decodeStringWithFallback(String value) {

        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String genFileName(int pdfDocType, int pdfDocId, long time, int page, String articleId) {
        try {
            articleId = URLEncoder.encode(articleId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return String.format(".%1$s_%2$s_%3$s_%4$s_%5$s",
                Integer.toString(pdfDocType, 36),
                Integer.toString(pdfDocId, 36),
                Long.toString(time, 36),
                Integer.toString(page, 36),
                articleId
        );
    }

    public static MerkzettelManager get() {
        return (MerkzettelManager) singleton;
    }

    public static boolean init(Context context) {
        appContext = context;

        return init(context.getExternalFilesDir(null), ".bookmarks", 200 * 1024);
    }

    public synchronized void addListener(MerkzetelManagerListener listener) {
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }

    public Bookmark addMerkzettel(Article article, int pdfDocType, Date created) {
        if (article == null || mBookmarks == null) {
            return null;
        }
        Integer key = Integer.valueOf(article.getPdfDocumentId());
        DocBookmarks docSpec = null;
        if (mBookmarksByDoc.containsKey(key)) {
            docSpec = mBookmarksByDoc.get(key);
        } else {
            docSpec = new DocBookmarks(this, pdfDocType, article.getPdfDocumentId(), created);
            mBookmarksByDoc.put(Integer.valueOf(article.getPdfDocumentId()), docSpec);
        }
        String fileName = genFileName(pdfDocType, article.getPdfDocumentId(), created.getTime(), article.getPage(), article.getArticleId());

        File bookmark = new File(mDir, fileName);

        FileOutputStream fout = null;
        DataOutputStream out = null;
        try {
            fout = new FileOutputStream(bookmark);
            out = new DataOutputStream(fout);
            article.save(out);
        } catch (Throwable e) {
            bookmark = null;

        } finally {
            try {
                fout.close();
                out.close();
            } catch (Throwable e) {
                // nothing to do
            }
        }
        ArticleBookmark bookmarkC = null;
        if (bookmark != null) {
            bookmarkC = new ArticleBookmark(bookmark, this);
            docSpec.addBookmark(bookmarkC);
            synchronized (mBookmarks) {
                mBookmarks.add(0, bookmarkC);
            }
        }
        ArticleManager.get().storeArticleContent(article, article.getJSONObject());
        this.save();
        addBookmarkToPlatformPending(bookmarkC, true);

        syncAddToPlatform(bookmarkC);
        EV.post(MerkzettelManager.EV_UPDATE_DONE, null);
        return bookmarkC;
    }

    @Override
    protected Bookmark createBookmark(File file) {
        // parse filename
        boolean artBookmark = false;

        String[] elements = file.getName().substring(1).split("_");
        if ((elements != null) && (elements.length == 5)) {
            DataInputStream in = null;
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
                in = new DataInputStream(fin);

                int magic = in.readInt();
                if (magic == -1 && in.available() == 0) {
                    artBookmark = true;
                } else if (magic == 1) {
                    magic = in.readInt();
                    artBookmark = magic == -1;
                } else if (magic == 2 || magic == 3) {
                    String aid = decodeStringWithFallback(elements[4]);
                    // check if article id of filename is id stored in file
                    String aidts = in.readUTF();

                    artBookmark = aidts.equals(aid);
                }

            } catch (Throwable e) {
                // nothing to do

            } finally {
                try {
                    fin.close();
                    in.close();
                } catch (Throwable t) {

                }

            }

        }
        Bookmark res;
        if (artBookmark) {
            // articlebookmark

            res = new ArticleBookmark(file, this);
        } else {
            res = super.createBookmark(file);
        }
        return res;
    }

    public boolean hasMerkzettel(Article a) {
        if (a == null || mBookmarks == null) {
            return false;
        }
        int pdfDoc = a.getPdfDocumentId();
        synchronized (mBookmarks) {
            for (Bookmark b : mBookmarks) {
                if (b instanceof ArticleBookmark) {
                    ArticleBookmark ab = (ArticleBookmark) b;
                    if (ab.getIssueId() == pdfDoc && ab.getPageIdx() == a.getPage()
                            && ab.getArticleId().equals(a.getArticleId())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public boolean isValid(Bookmark bm, boolean silentForGui) {
        if (bm instanceof ArticleBookmark) {
            ArticleBookmark ab = (ArticleBookmark) bm;
            boolean res = true;
            try {
                Article article = ab.getArticle();
                res = ArticleManager.get().isArticleValid(article, silentForGui);
            } catch (Throwable t) {
                res = false;
            }
            return res;
        } else {
            File file = bm.getBookmarkFile();
            if (file != null && file.exists() && file.length() != 0) {
                return true;
            } else {
                if (silentForGui) {
                    List<Bookmark> list2 = new ArrayList<Bookmark>();
                    list2.add(bm);
                    updateBookmarksContent(list2, silentForGui);
                }
                return false;
            }
        }
    }

    @Override
    public boolean loadData(AppState state) {


        boolean ret = super.loadData(state);
        if (ret) {
            // get Bookmarks from platform
            JSONArray itemPlatform = getPlatformItems();

            List<Bookmark> useDown = new ArrayList<Bookmark>();
            List<Bookmark> dontSync = new ArrayList<Bookmark>();

            if (dontSync.size() > 0) {
                for (Bookmark bm : dontSync) {
                    removeBookmark(bm);
                }
                save();
            }
            if (useDown.size() > 0) {
                updateBookmarksContent(useDown, false);
            }
        }
        return ret;
    }

    @Override
    public Bookmark putBookmark(Bitmap thumbImage, String value) {
        Bookmark b = super.putBookmark(thumbImage, value);
        addBookmarkToPlatformPending(b, true);
        syncAddToPlatform(b);
        return b;
    }


    @Override
    public boolean removeBookmark(Bookmark b) {
        boolean res = super.removeBookmark(b);
        addBookmarkToPlatformPending(b, false);
        removedBookmarks.add(b);
        return res;
    }




    public boolean removeBookmarks(List<Bookmark> bookmarks) {
        for (Bookmark b : bookmarks) {
            removeBookmark(b);
        }
        update();
        return true;
    }

    @Override
    public boolean removeBookmarksForDoc(int docId) {
        return false;
    }

    public void removeListener(MerkzetelManagerListener listener) {
        synchronized (listeners) {
            if (listeners.keySet().contains(listener)) {
                listeners.remove(listener);
            }
        }

    }

    public Bookmark removeMerkzettel(Article article) {
        if (article == null || mBookmarks == null) {
            return null;
        }
        int documentId = article.getPdfDocumentId();
        Integer key = Integer.valueOf(documentId);
        DocBookmarks docSpec = null;
        if (mBookmarksByDoc.containsKey(key)) {
            docSpec = mBookmarksByDoc.get(key);
        }
        ArticleBookmark firstBm = null;
        if (docSpec != null) {
            List<Bookmark> listCopy = docSpec.getBookmarks();
            Iterator<Bookmark> it = listCopy.iterator();
            while (it.hasNext()) {
                Bookmark bb = it.next();
                if (bb instanceof ArticleBookmark) {
                    ArticleBookmark ab = (ArticleBookmark) bb;
                    if (ab.getArticleId().equals(article.getArticleId())
                            && ab.getPageIdx() == article.getPage()) {
                        it.remove();
                        if (firstBm == null) {
                            firstBm = ab;
                        }
                    }
                }
            }
        }
        synchronized (mBookmarks) {
            Iterator<Bookmark> it = mBookmarks.iterator();
            while (it.hasNext()) {
                Bookmark bb = it.next();
                if (bb instanceof ArticleBookmark) {
                    ArticleBookmark ab = (ArticleBookmark) bb;
                    if (ab.getArticleId().equals(article.getArticleId())
                            && ab.getPageIdx() == article.getPage()
                            && ab.getIssueId() == article.getPdfDocumentId()) {
                        it.remove();
                        removeBookmark(ab);
                        if (firstBm == null) {
                            firstBm = ab;
                        }
                    }
                }
            }
        }
        this.save();

        EV.post(MerkzettelManager.EV_DELETE_DONE, null);
        return firstBm;
    }

    @Override
    public void save() {
        super.save();
        if (removedBookmarks.size() > 0) {
            RemovePlatformTask task = new RemovePlatformTask(removedBookmarks);
            task.executeOnExecutor(executor);
            removedBookmarks.clear();
        }
        /** cleanup unused documents */
        if (BaseApp.get() != null && BaseApp.get().getState() != null && BaseApp.get().getState().getPdfPlaces() != null) {
            List<PdfDocument> deleteCandidates = new ArrayList<PdfDocument>();
            HistoricalRestoreManager hrm = BaseApp.get().getHistoricalRestore();
            for (PdfGroup group : BaseApp.get().getState().getPdfPlaces().getGroups()) {
                List<PdfDocument> docs = hrm.getHistorialDocuments(group);
                if (docs != null) {
                    for (PdfDocument doc : docs) {
                        synchronized (mBookmarks) {
                            boolean stillInUse = false;
                            for (Bookmark bm : mBookmarks) {
                                if (bm.getIssueId() == doc.getId()) {
                                    stillInUse = true;
                                }
                            }
                            if (!stillInUse) {
                                deleteCandidates.add(doc);
                            }
                        }
                    }
                }
                if (group.getSubGroups() != null && group.getSubGroups().size() > 0) {
                    for (PdfGroup subgroup : group.getSubGroups()) {
                        List<PdfDocument> subdocs = hrm.getHistorialDocuments(subgroup);
                        if (subdocs != null) {
                            for (PdfDocument doc : subdocs) {
                                synchronized (mBookmarks) {
                                    boolean stillInUse = false;
                                    for (Bookmark bm : mBookmarks) {
                                        if (bm.getIssueId() == doc.getId()) {
                                            stillInUse = true;
                                        }
                                    }
                                    if (!stillInUse) {
                                        deleteCandidates.add(doc);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (deleteCandidates.size() > 0) {
                hrm.clearUnusedDocuments(deleteCandidates);
            }
        }
    }

    public void update() {
        // sync to platform with only local changes
        JSONArray toAdd = getItemsToAdd();
        JSONArray toRemove = getItemsToRemove();
        if (toAdd.length() > 0) {
            syncAddToPlatform(null);
        }
        if (toRemove.length() > 0) {
            RemovePlatformTask task = new RemovePlatformTask(null);
            task.executeOnExecutor(executor);
        }
        if (toAdd.length() == 0 && toRemove.length() == 0) {
            // nothing to sync to the platform
        }
    }

    public void updateBookmarksContent(Collection<Bookmark> bookmarks, boolean silentForGui) {

        // divide in two lists
        List<Article> artList = new ArrayList<Article>();
        List<Bookmark> bmList = new ArrayList<Bookmark>();
        for (Bookmark bookmark : bookmarks) {
            if (bookmark instanceof ArticleBookmark) {
                artList.add(((ArticleBookmark) bookmark).getArticle());
            } else {
                bmList.add(bookmark);
            }
        }

        if (artList.size() > 0) {
            ArticleManager.get().updateArticles(artList, silentForGui);
        }

        if (bmList.size() > 0) {
            Map<String, Bookmark> urls = new HashMap<String, Bookmark>();
            // collect urls
            JSONArray psi = getPlatformItems();
            // if not check if page is marked in platform so get url for download
            for (Bookmark bm : bmList) {
                File f = bm.getBookmarkFile();
                if (f == null || !f.exists() || f.length() <= 0) {
                    int issueId = bm.getIssueId();
                    int pageIndex = bm.getPageIdx();
                    for (int i = 0; i < psi.length(); i++) {
                        JSONObject item = psi.optJSONObject(i);
                        if (item != null) {
                            String articleStr = item.optString("articleStr");
                            int pub = item.optInt("document");
                            int page = item.optInt("page");

                            if (pub == issueId
                                    && articleStr.equals("") && page == pageIndex) {

                                String url = item.optString("thumb", null);
                                if (url != null && url.length() > 0) {
                                    urls.put(url, bm);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (urls.size() > 0) {
                ThumbnailDownloadTask task = new ThumbnailDownloadTask(urls.entrySet());
                task.executeOnExecutor(executor);
            }
        }
    }

    private static JSONArray mergeItems(JSONArray psitems, JSONArray items) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < psitems.length(); i++) {
            JSONObject item = psitems.optJSONObject(i);
            if (item != null) {
                arr.put(item);
            }
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                boolean pdoc = false;
                for (int j = 0; j < psitems.length(); j++) {
                    JSONObject jsonObject = psitems.optJSONObject(j);
                    if (jsonObject != null) {
                        if ((item.optInt("document") == jsonObject.optInt("document")) && (item.optInt("page") == jsonObject.optInt("page")) && (item.optString("articleStr").equals(jsonObject.optString("articleStr")))) {
                            pdoc = true;
                            break;
                        }
                    }
                }
                if (!pdoc) {
                    arr.put(item);
                }
            }
        }
        return arr;
    }

    public static boolean init(File dir, String prefix, int sizeLimit) {
        singleton = new MerkzettelManager();
        return ((MerkzettelManager) singleton).initInternal(dir, prefix, sizeLimit);
    }

    private void handlePlatformResult(boolean success) {
        // the platform result is not evaluated further
    }

    private synchronized JSONArray getPlatformItems() {
        String psi = appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS).getString("platformItems", null);

        if (psi != null) {
            JSONArray psitems;
            try {
                psitems = new JSONArray(psi);
            } catch (JSONException e) {
                psitems = new JSONArray();
            }
            JSONArray toAdd = getItemsToAdd();
            JSONArray toRem = getItemsToRemove();

            JSONArray arrwithout = mergeItems(psitems, toAdd);
            return excludeItems(arrwithout, toRem);
        } else {
            return new JSONArray();
        }
    }

    private static JSONObject bookmarkToJson(Bookmark bm) {
        JSONObject json = new JSONObject();
        try {
            json.put("document", bm.getIssueId());
            json.put("page", bm.getPageIdx());
            if (bm instanceof ArticleBookmark) {
                json.put("article", ((ArticleBookmark) bm).getArticleId());
            } else {
                json.put("article", "-1");
            }
        } catch (Throwable t) {
            json = null;
        }
        return json;
    }

    private void notifyListeners(Bookmark section) {
        synchronized (listeners) {
            List<MerkzetelManagerListener> lc = new ArrayList<MerkzettelManager.MerkzetelManagerListener>();
            for (MerkzetelManagerListener l : listeners.keySet()) {
                lc.add(l);
            }
            for (MerkzetelManagerListener l : lc) {
                l.bookmarkUpdated(section);
            }
        }
    }

    public boolean hasMerkzettel(int pdfDocId, int page, String articleId) {

        Vector<Bookmark> bookmarks = mBookmarks;
        if (bookmarks == null) {
            return false;
        }
        synchronized (bookmarks) {
            for (Bookmark b : bookmarks) {
                if (b instanceof ArticleBookmark) {
                    ArticleBookmark ab = (ArticleBookmark) b;
                    if (ab.getIssueId() == pdfDocId && ab.getPageIdx() == page
                            && ab.getArticleId().equals(articleId)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static JSONArray excludeItems(JSONArray arrwithout, JSONArray toRem) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < arrwithout.length(); i++) {
            JSONObject item = arrwithout.optJSONObject(i);
            if (item != null) {
                boolean pdoc = false;
                for (int j = 0; j < toRem.length(); j++) {
                    JSONObject jsonObject = toRem.optJSONObject(j);
                    if (jsonObject != null) {
                        if ((item.optInt("document") == jsonObject.optInt("document")) && (item.optInt("page") == jsonObject.optInt("page")) && (item.optString("articleStr").equals(jsonObject.optString("articleStr")))) {
                            pdoc = true;
                            break;
                        }
                    }
                }
                if (!pdoc) {
                    arr.put(item);
                }
            }
        }
        return arr;
    }

    private abstract class PlatformTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>> {

    }

    private class AddPlatformTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>> {
        private Bookmark bookmark;

        public AddPlatformTask(Bookmark bookmark) {
            this.bookmark = bookmark;
        }

        @Override
        protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
            Platform.PlatformResult<Boolean> res = null;
            if (Settings.get() != null) {
                String appId = Settings.get().getAppId();
            }
            return res;
        }

        @Override
        protected void onPostExecute(Platform.PlatformResult<Boolean> result) {

            super.onPostExecute(result);
            boolean handled = result != null && result.result != null && result.result.booleanValue();
            handlePlatformResult(handled);
        }

    }

    private class RemovePlatformTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>> {

        private List<Bookmark> bookmarks = new ArrayList<Bookmark>();

        public RemovePlatformTask(Collection<Bookmark> toRemove) {
            if (toRemove != null && toRemove.size() > 0) {
                bookmarks.addAll(toRemove);
            }
        }

        @Override
        protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
            Platform.PlatformResult<Boolean> res = null;
            if (Settings.get() != null) {
                String appId = Settings.get().getAppId();
            }
            return res;
        }

        @Override
        protected void onPostExecute(Platform.PlatformResult<Boolean> result) {

            super.onPostExecute(result);
            boolean handled = result != null && result.result != null && result.result.booleanValue();
            handlePlatformResult(handled);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            for (Bookmark bm : bookmarks) {
                if (bm instanceof ArticleBookmark) {
                    ArticleBookmark abm = (ArticleBookmark) bm;
                    ArticleManager.get().removeArticleData(abm.getArticle());
                }
            }
        }
    }

    private class ThumbnailDownloadTask extends AsyncTask<Void, Bookmark, Void> {

        private Collection<Map.Entry<String, Bookmark>> thumbnails;

        public ThumbnailDownloadTask(Collection<Map.Entry<String, Bookmark>> collection) {
            thumbnails = collection;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (thumbnails == null || thumbnails.size() == 0) {
                return null;
            }
            for (Map.Entry<String, Bookmark> entry : thumbnails) {
                Bookmark b = entry.getValue();
                File f = b.getBookmarkFile();
                boolean res = false;
                try {

                    HttpHelper h = HttpHelper.downloadFile(entry.getKey(), f);
                    if (h.commStatusOk()) {
                        Bitmap scaledBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        int dWidth = App.get().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
                        if (scaledBitmap.getHeight() > 0 && scaledBitmap.getWidth() > 0) {
                            dWidth = App.get().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight) * scaledBitmap.getWidth()
                                    / scaledBitmap.getHeight();
                        }
                        Bitmap bScaled = Bitmap.createScaledBitmap(scaledBitmap, dWidth, App.get()
                                .getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight), true);

                        FileOutputStream out = new FileOutputStream(f);
                        bScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();

                        if (scaledBitmap != null) {
                            scaledBitmap.recycle();
                        }
                        if (bScaled != null) {
                            bScaled.recycle();
                        }
                        res = true;
                    } else {
                        if (f.exists()) {
                            f.delete();
                        }
                        f.createNewFile();
                    }
                } catch (Exception e) {
                    if (f.exists()) {
                        f.delete();
                    }
                    try {
                        f.createNewFile();
                    } catch (IOException e1) {
                        // nothing to do

                    }
                }
                if (res) {
                    publishProgress(b);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bookmark... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0) {
                for (Bookmark b : values) {
                    notifyListeners(b);
                }
            }
        }

    }

}
