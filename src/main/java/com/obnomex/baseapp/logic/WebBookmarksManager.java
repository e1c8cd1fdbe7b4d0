/*
 * Keeps the user's bookmarked article ids and the article list fetched for them. Ids come from
 * shared preferences and from cloud entries keyed with the "avonline_" prefix. Add and remove
 * calls change the ids and update the cloud when it is initialized. After each change a background
 * thread refetches the articles over HTTP and posts EV_BOOKMARKS_LOADED; init starts the first
 * load through BookmarksLoadRunnable. storageLock serializes loads, and bookmarksLock guards the
 * id set and list, taken in that order.
 */
package com.obnomex.baseapp.logic;

import android.content.Context;

import com.obnomex.baseapp.Config;
import com.obnomex.baseapp.model.WebArticle;
import com.obnomex.baseapp.model.WebBookmarksParser;
import com.obnomex.events.EV;
import com.obnomex.p4p.cloud.CloudKV;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public enum WebBookmarksManager {

    INSTANCE;

    public static final String TAG = WebBookmarksManager.class.getSimpleName();
    public static final String AV_ONLINE_BOOKMARK_KEY_PREFFIX = "avonline_";
    /**
     * Turns an id into its cloud key, e.g. 42 becomes "avonline_42"; loadFromCloud reverses this
     * by cutting the 9-character prefix.
     */
    public static final String AV_ONLINE_BOOKMARK_KEY_FORMAT = AV_ONLINE_BOOKMARK_KEY_PREFFIX + "%1$d";

    public static final String EV_BOOKMARKS_LOADED = "evBookmarksLoaded";
    public static final String EV_BOOKMARKS_REMOVED = "evBookmarksRemoved";

    /**
     * Shared by the refresh threads and BookmarksLoadRunnable, which use it only while holding
     * storageLock, so one parse runs at a time.
     */
    WebBookmarksParser parser = new WebBookmarksParser();

    private Context context;

    // stored in SP without encryption
    final Object storageLock = new Object();
    /**
     * Last raw comma-separated id string read by loadFromStorage.
     */
    private String bookmarksStorage = "";

    final Object bookmarksLock = new Object();
    /**
     * Insertion order is kept, so the request URL lists ids in the order they were added;
     * duplicates are ignored.
     */
    private Set<Long> bookmarkIds = new LinkedHashSet<>();
    /**
     * Replaced whole by each successful fetch and handed out only as copies by getWebBookmarks.
     */
    List<WebArticle> bookmarks = new ArrayList<>();

    public void addBookmark(Long newBookmarkId) {
        synchronized (bookmarksLock) {
            bookmarkIds.add(newBookmarkId);
        }
        if (CloudManager.isInitialized()) {
            // The stored value is the current time in milliseconds; only the key is used when ids
            // are read back.
            CloudManager.get().putKV(String.format(AV_ONLINE_BOOKMARK_KEY_FORMAT, newBookmarkId), String.valueOf(new Date().getTime()));
            CloudManager.get().syncSaveAndUpdate();
        }
        // The id set is already updated, so the refresh includes this id even when the cloud is
        // not ready.
        refreshBookmarks();
    }

    public List<WebArticle> getWebBookmarks() {
        synchronized (bookmarksLock) {
            // A copy is returned so callers and event receivers can iterate while a refresh
            // replaces the list.
            return new ArrayList<>(bookmarks);
        }
    }

    public Set<Long> getWebBookmarksIds() {
        synchronized (bookmarksLock) {
            return new LinkedHashSet<>(bookmarkIds);
        }
    }

    public void init(Context appContext) {
        if (appContext == null)
            return;
        // The application context is kept, so an Activity passed in is not held.
        this.context = appContext.getApplicationContext();
        try {
            // Only a failure to start the thread is reported here; later errors are reported by
            // the runnable.
            Thread workerThread = new Thread(new BookmarksLoadRunnable(this));
            workerThread.start();
        } catch (Exception ex) {
            postLoadFailed();
        }
    }

    public boolean isBookmarked(Long itemId) {
        return bookmarkIds.contains(itemId);
    }

    public void loadOfflineStorage(Context context) {
        // Unlike init, the given context is stored as is, and the ids are read synchronously.
        this.context = context;
        loadFromStorage();
    }

    public void removeBookmark(Long itemId) {
        synchronized (bookmarksLock) {
            bookmarkIds.remove(itemId);
        }
        if (CloudManager.isInitialized()) {
            // An id with no cloud entry skips the delete and the sync.
            CloudKV kv = CloudManager.get().getValue(AV_ONLINE_BOOKMARK_KEY_PREFFIX + itemId);
            if (kv != null) {
                kv.delete();
                CloudManager.get().syncSaveAndUpdate();
            }
        }
        refreshBookmarks();
    }

    public void removeBookmarks(List<WebArticle> itemsToRemove) {
        // Null or empty input returns with no refresh and no removal event.
        if (itemsToRemove == null || itemsToRemove.size() == 0)
            return;
        for (WebArticle bookmarkedArticle : itemsToRemove) {
            synchronized (bookmarksLock) {
                bookmarkIds.remove(bookmarkedArticle.getUid());
            }
            // Each cloud entry is deleted inside the loop, with a single sync after it rather than
            // one per item.
            if (CloudManager.isInitialized()) {
                CloudKV kv = CloudManager.get().getValue(AV_ONLINE_BOOKMARK_KEY_PREFFIX + bookmarkedArticle.getUid());
                if (kv != null) {
                    kv.delete();
                }
            }
        }
        if (CloudManager.isInitialized()) {
            CloudManager.get().syncSaveAndUpdate();
        }
        refreshBookmarks();
        // Posted right after the refresh thread starts, so it may arrive before the matching
        // EV_BOOKMARKS_LOADED.
        EV.post(EV_BOOKMARKS_REMOVED, new EventWebBookmarksRemoved());
    }

    final void loadFromCloud() {
        if (!CloudManager.isInitialized())
            return;
        synchronized (bookmarksLock) {
            // Clearing first makes the cloud replace the offline ids rather than merge with them,
            // even when the cloud holds none.
            bookmarkIds.clear();
        }
        for (CloudKV bookmark : CloudManager.get().getValues()) {
            if (bookmark != null && bookmark.key() != null) {
                String key = bookmark.key();
                if (key.startsWith("avonline_")) {
                    try {
                        synchronized (bookmarksLock) {
                            // "avonline_123" yields 123; a key such as "avonline_x" throws
                            // NumberFormatException and is skipped.
                            bookmarkIds.add(Long.parseLong(key.substring(9)));
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
        }
    }

    private void refreshBookmarks() {
        try {
            // Each call starts a new thread; the threads queue on storageLock, so refreshes and
            // the initial load run one after another, each using the ids present when it gets the
            // lock.
            Thread workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (storageLock) {
                        try {
                            Set<Long> webBookmarksIds = getWebBookmarksIds();
                            if (webBookmarksIds.isEmpty()) {
                                synchronized (bookmarksLock) {
                                    bookmarks.clear();
                                }
                                EV.post(EV_BOOKMARKS_LOADED, new EventWebBookmarksLoaded(true, getWebBookmarks()));
                                return;
                            }
                            HttpHelper.Response<String> response = HttpHelper.RequestGet(buildRequestUrl(webBookmarksIds));
                            if (response.commStatusOk() && response.httpOK()) {
                                parser.parse(response.getContent());
                                synchronized (bookmarksLock) {
                                    bookmarks = parser.getWebArticleBookmarksList();
                                }
                                EV.post(EV_BOOKMARKS_LOADED, new EventWebBookmarksLoaded(true, getWebBookmarks()));
                            } else {
                                postLoadFailed();
                            }
                        } catch (Exception ex) {
                            postLoadFailed();
                        }
                    }
                }
            });
            workerThread.start();
        } catch (Exception ex) {
            postLoadFailed();
        }
    }

    private boolean loadFromStorage() {
        if (this.context == null)
            return false;

        String items[];
        synchronized (storageLock) {
            bookmarksStorage = this.context.getSharedPreferences("spWebBookmarkManager", Context.MODE_MULTI_PROCESS)
                    .getString("spParamWebBookmarkStorage", "");
            items = bookmarksStorage.split(",");
        }

        // An empty stored string returns early and leaves the current ids unchanged.
        if (bookmarksStorage.isEmpty() || items.length == 0)
            return true;

        // iterate through ids
        synchronized (storageLock) {
            synchronized (bookmarksLock) {
                // A non-empty store replaces the ids; entries that are not valid longs are
                // dropped, so "12,abc,7" gives 12 and 7.
                bookmarkIds.clear();
                for (int i = 0; i < items.length; i++) {
                    try {
                        long item = Long.parseLong(items[i]);
                        bookmarkIds.add(item);
                    } catch (Exception ex) {
                        // ignored
                    }
                }
                return true;
            }
        }
    }

    /**
     * Appends the ids to Config.ONLINE_BOOKMARKS_URL, joined by commas with no trailing comma: {5,
     * 7} gives the base URL followed by "5,7". Callers skip the request when the set is empty.
     */
    final String buildRequestUrl(Set<Long> ids) {
        StringBuilder builder = new StringBuilder();
        builder.append(Config.ONLINE_BOOKMARKS_URL);
        int count = 0;
        for (Long id : ids) {
            builder.append(id);
            if (count < ids.size() - 1) {
                builder.append(",");
            }
            count++;
        }
        return builder.toString();
    }


    final void postLoadFailed() {
        // Failure uses the same event with result false and an empty list, so listeners handle
        // both outcomes in one place.
        EV.post(WebBookmarksManager.EV_BOOKMARKS_LOADED, new EventWebBookmarksLoaded(false, new ArrayList<WebArticle>()));
    }

    public static class EventWebBookmarksRemoved {
    }

    /**
     * Payload of EV_BOOKMARKS_LOADED: result tells success and bookmarks holds a snapshot of the
     * list.
     */
    public static class EventWebBookmarksLoaded {
        public boolean result;
        public List<WebArticle> bookmarks;

        public EventWebBookmarksLoaded() {
        }

        public EventWebBookmarksLoaded(boolean result, List<WebArticle> bookmarks) {
            this.result = result;
            this.bookmarks = bookmarks;
        }
    }

}
