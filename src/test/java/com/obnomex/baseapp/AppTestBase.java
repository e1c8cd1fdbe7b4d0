package com.obnomex.baseapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.cmp.ConsentManager;
import com.obnomex.baseapp.logic.StartSectionManager;
import com.obnomex.baseapp.logic.TSPPopupRatingManager;
import com.obnomex.baseapp.model.BookmarksModel;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.events.EvQueue;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The app's job tests: each starts the app as the start command does (CloneApp, MainActivity from
 * the launcher intent or a deep link) against the replacement servers. Unless a test asks for a
 * first start, the onboarding page counts as seen and the consent as given, as after one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @BeforeClass
    public static void servers() {
        AppStart.servers();
    }

    /**
     * Starts the app (uri: a deep link or null) after the statics of an earlier start in this
     * JVM are cleared; onboardingSeen, consentGiven: as after an earlier start.
     */
    @SuppressWarnings("unchecked")
    protected MainActivity start(String uri, boolean onboardingSeen, boolean consentGiven) {
        MainActivity.sAdWasShown.set(false);
        ReflectionHelpers.setStaticField(TSPPopupRatingManager.class, "dialogShowing", false);
        for (String set : new String[]{"downloadedDocIds", "mainDocEventNames", "handledEventNames"}) {
            ((java.util.Set<?>) ReflectionHelpers.getField(TSPPopupRatingManager.INSTANCE, set)).clear();
        }
        Context app = RuntimeEnvironment.getApplication();
        if (onboardingSeen) {
            app.getSharedPreferences("spGlobalSharedPreferencesStorage", Context.MODE_PRIVATE).edit()
                    .putBoolean("spGlobalParamOnBoardWasShown", true).commit();
        }
        if (consentGiven) {
            app.getSharedPreferences("sp_gdpr_consent", Context.MODE_PRIVATE).edit()
                    .putBoolean("accepted_all", true).commit();
        }
        controller = (ActivityController<MainActivity>) AppStart.launch(uri);
        main = controller.get();
        return main;
    }

    protected MainActivity start(String uri, boolean seen) {
        return start(uri, seen, seen);
    }

    protected MainActivity start() {
        return start(null, true);
    }

    @After
    public void stopApp() {
        if (controller != null && !main.isDestroyed()) {
            main.finish();
            controller.pause().stop().destroy();
        }
    }

    /**
     * The app process ends: its singletons go, which the next test's app (made before the test
     * starts) would otherwise inherit in this JVM.
     */
    @After
    public void endProcess() {
        ReflectionHelpers.setStaticField(ConsentManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudBookmarksManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CloudManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BookmarksModel.class, "instance", null);
        ReflectionHelpers.setStaticField(ZipDlManager.class, "sInstance", null);
        // the event bus with the receivers of this process's activities and fragments
        ReflectionHelpers.setStaticField(EvQueue.class, "instance", null);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) main.findViewById(id);
    }

    /** Starts the app in its e-paper section (the start-section setting) with the kiosk loaded. */
    protected MainActivity startInEPaper() {
        StartSectionManager.INSTANCE.setStartSection(RuntimeEnvironment.getApplication(), StartSectionManager.MAIN_SECTIONS.E_PAPER);
        start();
        RecyclerView kiosk = view(R.id.kioskRecyclerView);
        AppStart.idleUntil(() -> {
            frames();
            return kiosk.getAdapter() != null && kiosk.getAdapter().getItemCount() > 1;
        }, 10_000);
        return main;
    }

    /** Lets the UI lay out and draw its next frames (100 ms of the looper's clock). */
    protected static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the item at position of recycler (laid out first). */
    protected static void tap(RecyclerView recycler, int position) {
        frames();
        recycler.scrollToPosition(position);
        frames();
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no item view at " + position);
        }
        holder.itemView.performClick();
        frames();
    }

    /** Presses a button of the dialog shown last. */
    protected static void pressDialogButton(int which) {
        frames();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        frames();
    }

    /**
     * The test's own grant: an abo of the main group is reported as an external abo does, to the
     * app and (in the background) to the content server, which then serves the group's issues.
     */
    protected static void grantMainGroupAbo() {
        List<Map<String, String>> reports = AppStart.servers().content.aboReports;
        int before = reports.size();
        ExternalAbo.reportAboStatusToP4P(new int[]{10}, "dailynews.abo.monthly", true);
        if (!AppStart.idleUntil(() -> reports.size() > before, 10_000)) {
            throw new AssertionError("the abo report did not reach the content server");
        }
    }

    /** Waits until the download is ready (ZipDir status 3). */
    protected static void awaitDownload(PdfDocument doc) {
        if (!AppStart.idleUntil(() -> App.get().getZipDirForDoc(doc).getStatus() == ZipDir.STATUS_READY, 30_000)) {
            throw new AssertionError("issue " + doc.getId() + " not downloaded: status " + App.get().getZipDirForDoc(doc).getStatus());
        }
    }
}
