package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.model.KioskModel;
import com.obnomex.baseapp.view.ArchiveFragment;
import com.obnomex.baseapp.view.CalendarFragment;
import com.obnomex.baseapp.view.CalendarResultFragment;
import com.obnomex.baseapp.view.InAppOnlineFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;

import org.junit.Test;

/** Jobs K1 to K6: the kiosk grid, tapping an issue, demo, calendar, archive delete, storage. */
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
        ExternalAbo.reportAboStatusToP4P(new int[]{10}, "dailynews.abo.monthly", true);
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
        ExternalAbo.reportAboStatusToP4P(new int[]{10}, "dailynews.abo.monthly", true);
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
        assertEquals(0, App.get().getZipDirForDoc(newest).getStatus());
    }
}
