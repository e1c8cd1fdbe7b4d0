/*
 * Copies locally stored article bookmarks and web bookmark ids into the cloud on a background
 * thread. performMigration starts a run only when migrationRunning is clear and CloudManager is
 * initialized. The thread first writes each ArticleBookmark through setAvBookmark, then writes one
 * key-value entry per web bookmark id; a failure in either step is recorded but does not stop the
 * other. Only a run with no failures stores SP_MIGRATION_DONE and re-initializes
 * WebBookmarksManager.
 */
package com.obnomex.baseapp.model;

import android.content.Context;

import com.obnomex.baseapp.logic.WebBookmarksManager;
import com.obnomex.baseapp.xmlfeatures.ArticleBookmark;
import com.obnomex.baseapp.xmlfeatures.MerkzettelManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Migriert archikel bookmarks (Ersetzt Merkzettel)
 */
public enum MerkToCloudMigration {
    INSTANCE;
    public static final String SP_MIGRATION_DONE = "spMigrationDone";

    private AtomicBoolean migrationRunning = new AtomicBoolean(false);

    public void performMigration(Context context) {
        // Stored in the field that the thread reads, so a call made while a run is in progress
        // still replaces the context that run uses.
        this.context = context;

        App.getPreferences().getBoolean(SP_MIGRATION_DONE, false);
        if (migrationRunning.get()) return;
        if (!CloudManager.isInitialized()) return;

        migrationRunning.set(true);

        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean error = false;
                    try {
                        for (Bookmark b : MerkzettelManager.get().getAllBookmarks()) {
                            if (b instanceof ArticleBookmark) {
                                ArticleBookmark a = (ArticleBookmark) b;
                                CloudBookmarksManager.get()
                                        .setAvBookmark(a.getGroupId(), a.getIssueId(), a.getArticleId());
                            }
                        }
                    } catch (Exception e) {
                        error = true;
                    }
                    try {
                        WebBookmarksManager.INSTANCE.loadOfflineStorage(MerkToCloudMigration.this.context);
                        for (Long id : WebBookmarksManager.INSTANCE.getWebBookmarksIds()) {
                            // Each id becomes a key such as avonline_42 for id 42, with the
                            // current time in milliseconds as its value.
                            CloudManager.get().putKV(String.format("avonline_%1$d", id),
                                    String.valueOf(new Date().getTime()));
                        }
                    } catch (Exception e) {
                        error = true;
                    }
                    if (!error) {
                        App.editPreferences().putBoolean(SP_MIGRATION_DONE, true).apply();
                        WebBookmarksManager.INSTANCE.init(MerkToCloudMigration.this.context);
                    }
                    // Cleared whether or not an error occurred, so a later call can start a new
                    // run.
                    migrationRunning.set(false);
                }
            });
            t.start();
        } catch (Exception e) {
        }


    }

    public static final String TAG = MerkToCloudMigration.class.getSimpleName();

    private Context context;

}
