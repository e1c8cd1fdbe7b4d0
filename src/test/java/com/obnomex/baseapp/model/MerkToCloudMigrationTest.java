package com.obnomex.baseapp.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obnomex.baseapp.AppStart;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.MerkzettelManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;

import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The one-off move of the old local bookmarks to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class MerkToCloudMigrationTest {

    @BeforeClass
    public static void startServers() {
        AppStart.servers();
    }

    private static void waitFor(BooleanSupplier done) {
        assertTrue("timed out", AppStart.idleUntil(done, 15_000));
    }

    /** The cloud stores live on in the JVM: the next test starts as a new process would. */
    @After
    public void forgetTheCloudStores() {
        ReflectionHelpers.setStaticField(CloudBookmarksManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CloudManager.class, "sInstance", null);
    }

    @Test
    public void oldBookmarksMoveToTheCloudOnceAndTheFlagIsSet() throws Exception {
        App app = App.get();
        waitFor(() -> app.getState() != null && app.getState().isOk());
        MerkzettelManager.get().loadData(app.getState());
        MerkzettelManager.get().addMerkzettel(new Article("2001-1", 2001, 1), 20, new Date());
        app.getSharedPreferences("spWebBookmarkManager", Context.MODE_MULTI_PROCESS).edit()
                .putString("spParamWebBookmarkStorage", "42,7").commit();
        App.editPreferences().putBoolean(MerkToCloudMigration.SP_MIGRATION_DONE, false).commit();
        assertFalse(CloudBookmarksManager.get().hasAvBookmark(20, 2001, "2001-1"));

        MerkToCloudMigration.INSTANCE.performMigration(app);
        waitFor(() -> App.getPreferences().getBoolean(MerkToCloudMigration.SP_MIGRATION_DONE, false));

        assertTrue(CloudBookmarksManager.get().hasAvBookmark(20, 2001, "2001-1"));
        assertNotNull(CloudManager.get().getValue("avonline_42"));
        assertNotNull(CloudManager.get().getValue("avonline_7"));
    }
}
