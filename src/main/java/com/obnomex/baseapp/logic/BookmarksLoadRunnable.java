/*
 * Loads bookmarks in the background at startup. It waits briefly for the cloud, takes the ids from
 * the cloud store, fetches their articles over HTTP and posts the outcome as EV_BOOKMARKS_LOADED.
 * It holds the manager's storageLock throughout, so it runs one at a time with the manager's
 * refresh threads.
 */
package com.obnomex.baseapp.logic;

import android.os.SystemClock;

import com.obnomex.events.EV;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.util.HttpHelper;

import java.util.Set;

class BookmarksLoadRunnable implements Runnable {

    final WebBookmarksManager bookmarksManager;

    BookmarksLoadRunnable(WebBookmarksManager bookmarksManager) {
        this.bookmarksManager = bookmarksManager;
    }

    @Override
    public void run() {
        // storageLock is taken before bookmarksLock, the same order the manager uses, which keeps
        // the two locks from deadlocking.
        synchronized (bookmarksManager.storageLock) {
            try {
                // wait a limited time for the Cloud to be initialized
                int waitLimit = 10;
                // The count runs from 10 down to 0: at most 11 sleeps of 100 ms, about 1.1 s, then
                // loading continues regardless.
                while (!CloudManager.isInitialized() && waitLimit >= 0) {
                    SystemClock.sleep(100);
                    waitLimit--;
                }

                // If the cloud is still not ready this does nothing, so any ids already held, e.g.
                // from offline storage, are used.
                bookmarksManager.loadFromCloud();

                Set<Long> ids = bookmarksManager.getWebBookmarksIds();

                // With no ids there is nothing to fetch, so success is reported with an empty
                // list.
                if (ids.isEmpty()) {
                    synchronized (bookmarksManager.bookmarksLock) {
                        bookmarksManager.bookmarks.clear();
                    }
                    EV.post(WebBookmarksManager.EV_BOOKMARKS_LOADED, new WebBookmarksManager.EventWebBookmarksLoaded(true, bookmarksManager.getWebBookmarks()));
                    return;
                }

                HttpHelper.Response<String> response = HttpHelper.RequestGet(bookmarksManager.buildRequestUrl(ids));
                if (response.commStatusOk() && response.httpOK()) {
                    bookmarksManager.parser.parse(response.getContent());
                    synchronized (bookmarksManager.bookmarksLock) {
                        bookmarksManager.bookmarks = bookmarksManager.parser.getWebArticleBookmarksList();
                    }
                    EV.post(WebBookmarksManager.EV_BOOKMARKS_LOADED, new WebBookmarksManager.EventWebBookmarksLoaded(true, bookmarksManager.getWebBookmarks()));
                } else {
                    bookmarksManager.postLoadFailed();
                }
            } catch (Exception ex) {
                bookmarksManager.postLoadFailed();
            }
        }

    }
}
