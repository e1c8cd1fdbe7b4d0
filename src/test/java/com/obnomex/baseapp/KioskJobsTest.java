package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.app.Dialog;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.logic.AutoDeleteManager;
import com.obnomex.baseapp.model.KioskModel;
import com.obnomex.baseapp.view.ArchiveFragment;
import com.obnomex.baseapp.view.BurgerMenuStorageFragment;
import com.obnomex.baseapp.view.CalendarFragment;
import com.obnomex.baseapp.view.CalendarResultFragment;
import com.obnomex.baseapp.view.InAppOnlineFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The kiosk grid, tapping an issue, demo, calendar, archive delete, storage,
 * the rating prompt.
 */
public class KioskJobsTest extends AppTestBase {

    @Test
    public void kioskShowsTheNewestMainIssueTheWidgetMoreIssuesAndAllIssues() {
        startInEPaper();
        RecyclerView kiosk = view(R.id.kioskRecyclerView);
        // header, main issue, brochure widget, label, three more issues of the main list, "all issues"
        assertEquals(8, kiosk.getAdapter().getItemCount());
        int[] types = {1, 3, 4, 5, 2, 2, 2, 6};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], kiosk.getAdapter().getItemViewType(i));
        }
        frames();
        assertEquals("Ausgabe vom Freitag, 14.03.2025", ((TextView) view(R.id.kioskTopBarMainIssueDate)).getText().toString());
        WebView widget = view(R.id.sollazo_web_view);
        assertTrue(shadowOf(widget).getLastLoadedUrl().contains("slot=kiosk"));

        kiosk.scrollToPosition(7);
        frames();
        view(R.id.kioskItemAllIssuesBtn).performClick();
        assertEquals(7, kiosk.getAdapter().getItemCount());
    }

    @Test
    public void tappingAnIssueOpensThePaywallOrDownloadsWithProgressThenOpensTheReader() {
        startInEPaper();
        RecyclerView kiosk = view(R.id.kioskRecyclerView);
        // the newest issue without an abo: the paywall page
        tap(kiosk, 1);
        assertTrue(main.getTopFragment() instanceof InAppOnlineFragment);
        assertEquals("https://m.dailynews.example/abo/app",
                shadowOf((WebView) main.getTopFragment().getView().findViewById(R.id.inAppWebView)).getLastLoadedUrl());
        main.popBackStack();

        // with an abo of the main group the tap downloads the issue, showing its progress
        grantMainGroupAbo();
        PdfDocumentArchived newest = KioskModel.get().getMainDocuments().get(0);
        tap(kiosk, 1);
        View holder = kiosk.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, holder.findViewById(R.id.kioskItemIssueCoverOverlay).getVisibility());
        awaitDownload(newest);
        frames();
        assertEquals(View.INVISIBLE, holder.findViewById(R.id.kioskItemIssueCoverOverlay).getVisibility());

        tap(kiosk, 1);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("Dailynews", reader.getStringExtra("PDF_BURGER_TITLE"));
        assertTrue(reader.getBooleanExtra("extra_ads_enabled", false));
    }

    @Test
    public void demoViewListsTheFreeDemoIssue() {
        startInEPaper();
        main.showDemoView();
        frames();
        ArchiveFragment demo = (ArchiveFragment) main.getTopFragment();
        RecyclerView list = demo.getView().findViewById(R.id.archiveRecycler);
        // the counter row and the demo issue
        assertEquals(2, list.getAdapter().getItemCount());
        PdfDocument demoDoc = KioskModel.get().getDemoDocuments().get(0);
        assertEquals(4001, demoDoc.getId());
        assertTrue(App.get().abo().hasDocAccess(demoDoc));
    }

    @Test
    public void calendarPicksAMonthAndShowsItsIssues() {
        startInEPaper();
        frames();
        view(R.id.kioskTopBarCalendarBtn).performClick();
        frames();
        assertTrue(main.getTopFragment() instanceof CalendarFragment);
        assertEquals("2025", ((TextView) view(R.id.calendarYearDropDown)).getText().toString());
        assertEquals("März", ((TextView) view(R.id.calendarMonthDropDown)).getText().toString());

        view(R.id.calendarConfirmBtn).performClick();
        frames();
        CalendarResultFragment result = (CalendarResultFragment) main.getTopFragment();
        assertEquals(R.id.kiosk_extra_container, result.getId());
        RecyclerView issues = result.getView().findViewById(R.id.calendarResultRecycler);
        // the title row and the four issues of March 2025
        assertEquals(5, issues.getAdapter().getItemCount());
        assertEquals("März 2025", ((TextView) result.getView().findViewById(R.id.calendarResultTopBarTitle)).getText().toString());
    }

    @Test
    public void archiveListsDownloadedIssuesAndDeletesTheMarkedOnes() {
        startInEPaper();
        grantMainGroupAbo();
        PdfDocumentArchived newest = KioskModel.get().getMainDocuments().get(0);
        tap(view(R.id.kioskRecyclerView), 1);
        awaitDownload(newest);

        view(R.id.tabArchiveBtn).performClick();
        RecyclerView archive = view(R.id.archiveRecycler);
        AppStart.idleUntil(() -> {
            frames();
            return archive.getAdapter().getItemCount() == 2;
        }, 10_000);
        assertEquals("1 Ausgaben", ((TextView) view(R.id.archiveTopBarIssueCounter)).getText().toString());

        view(R.id.archiveTopBarIssueDeleteBtn).performClick();
        tap(archive, 1);
        view(R.id.archiveTopBarIssueDeleteConfirmBtn).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppStart.idleUntil(() -> {
            frames();
            return archive.getAdapter().getItemCount() == 1;
        }, 10_000));
        assertEquals(View.VISIBLE, view(R.id.archiveEmptyMsg).getVisibility());
        assertEquals(ZipDir.STATUS_NONE, App.get().getZipDirForDoc(newest).getStatus());
    }

    @Test
    public void storageLimitKeepsTheNewestIssuesAndDeletesTheOldestAfterADownload() {
        startInEPaper();
        main.showBurgerStorageOptions();
        frames();
        SeekBar keep = view(R.id.burger_item_storage_options_seek_bar);
        // the default: ten issues
        assertEquals(9, keep.getProgress());
        keep.setProgress(0);
        assertTrue(((TextView) view(R.id.burger_item_storage_options_default_size)).getText().toString()
                .startsWith("Die letzten 1 Ausgaben behalten"));
        main.getSupportFragmentManager().findFragmentByTag(BurgerMenuStorageFragment.TAG).getView()
                .findViewById(R.id.burger_menu_close_btn).performClick();
        assertEquals(1, AutoDeleteManager.INSTANCE.getMaxDocumentCount());

        grantMainGroupAbo();
        List<PdfDocumentArchived> issues = KioskModel.get().getMainDocuments();
        main.handleDocumentClick(issues.get(1));
        awaitDownload(issues.get(1));
        main.handleDocumentClick(issues.get(0));
        awaitDownload(issues.get(0));
        // past the limit the older issue goes
        assertTrue(AppStart.idleUntil(() -> App.get().getZipDirForDoc(issues.get(1)).getStatus() == ZipDir.STATUS_NONE, 10_000));
        assertEquals(ZipDir.STATUS_READY, App.get().getZipDirForDoc(issues.get(0)).getStatus());
    }

    @Test
    public void ratingIsAskedAfterThreeDownloadsAndANoOffersTheFeedbackMail() {
        startInEPaper();
        grantMainGroupAbo();
        RecyclerView kiosk = view(R.id.kioskRecyclerView);
        List<PdfDocumentArchived> issues = KioskModel.get().getMainDocuments();
        // the three issues of the main group: the newest, then the next two of the list
        for (int position : new int[]{1, 4, 5}) {
            tap(kiosk, position);
        }
        assertTrue(AppStart.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(android.R.id.message) != null
                    && "Gefällt Ihnen die App?".equals(((TextView) d.findViewById(android.R.id.message)).getText().toString());
        }, 30_000));

        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("apps@dailynews.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App-Version: 2.0.6 (468)"));
        for (int i = 0; i < 3; i++) {
            awaitDownload(issues.get(i));
        }
    }

    @Test
    public void calendarWithoutAListOpensEmpty() {
        startInEPaper();
        main.showCalendar(null);
        frames();
        assertTrue(main.getTopFragment() instanceof CalendarFragment);
        assertEquals(0, ((RecyclerView) view(R.id.calendarYearRecycler)).getAdapter().getItemCount());
    }

    @Test
    public void kioskTakesTheNewColumnCountWhenTheScreenWidens() {
        startInEPaper();
        RuntimeEnvironment.setQualifiers("+sw600dp-w600dp-h960dp");
        controller.recreate();
        main = controller.get();
        frames();
        RecyclerView kiosk = view(R.id.kioskRecyclerView);
        frames();
        assertEquals(4, ((GridLayoutManager) kiosk.getLayoutManager()).getSpanCount());
    }

    @Test
    public void afterARecreationTheKioskCalendarAndMerklisteRowsBelongToTheNewScreen() {
        startInEPaper();
        view(R.id.tabBookmarksBtn).performClick();
        frames();
        view(R.id.kioskTopBarCalendarBtn).performClick();
        frames();
        view(R.id.calendarConfirmBtn).performClick();
        frames();
        controller.recreate();
        main = controller.get();
        frames();
        assertSame(main, ((RecyclerView) main.getTopFragment().getView().findViewById(R.id.calendarResultRecycler)).getChildAt(0).getContext());
        main.popBackStack();
        frames();
        assertSame(main, ((RecyclerView) view(R.id.bookmarksRecycler)).getChildAt(0).getContext());
        view(R.id.tabHomeBtn).performClick();
        frames();
        assertSame(main, ((RecyclerView) view(R.id.kioskRecyclerView)).getChildAt(0).getContext());
    }
}
