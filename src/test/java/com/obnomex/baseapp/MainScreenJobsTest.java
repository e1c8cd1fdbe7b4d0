package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.baseapp.events.EventOnlineDeepLink;
import com.obnomex.baseapp.model.KioskModel;
import com.obnomex.baseapp.view.ArchiveFragment;
import com.obnomex.baseapp.view.BoardingViewFragment;
import com.obnomex.baseapp.view.BurgerMenuFragment;
import com.obnomex.baseapp.view.FlipAnimation;
import com.obnomex.baseapp.view.InAppWebViewFragment;
import com.obnomex.baseapp.view.KioskFragment;
import com.obnomex.baseapp.view.OnlineHomeFragment;
import com.obnomex.baseapp.view.SECTION_TYPES;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The start, onboarding, deep links, sections and logo, burger drawer, back. */
public class MainScreenJobsTest extends AppTestBase {

    @Test
    public void startLoadsTheInitAndShowsTheOnlineStartSectionWithTabsAndBurger() {
        start();
        // the init went to the replacement content server
        assertEquals(AppState.STATUS_OK, App.get().getState().getStatusCode());
        assertTrue(Consts.get.PROD_BASE_URL.startsWith(System.getProperty("dailynews.server")));
        // the kiosk's main list: the main issues and the magazine
        assertTrue(AppStart.idleUntil(() -> KioskModel.get().getMainDocuments().size() == 4, 10_000));

        assertEquals(View.VISIBLE, view(R.id.section_online).getVisibility());
        assertEquals(View.GONE, view(R.id.section_e_paper).getVisibility());
        assertTrue(view(R.id.tabOnlineHomeBtn).isActivated());
        assertEquals(View.VISIBLE, view(R.id.mainTopBarEPaperBtn).getVisibility());
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment home = fm.findFragmentByTag(OnlineHomeFragment.TAG);
        assertEquals(R.id.online_home_container, home.getId());
        assertEquals(R.id.kiosk_home_container, fm.findFragmentByTag(KioskFragment.TAG).getId());
        assertEquals(R.id.main_side_menu_container, fm.findFragmentByTag(BurgerMenuFragment.TAG).getId());
        assertEquals("Version 2.0.6 (468)", ((TextView) view(R.id.burger_menu_app_ver_label)).getText().toString());
    }

    @Test
    public void onboardingIsShownOnceAfterTheFirstInit() {
        start(null, false);
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment boarding = fm.findFragmentByTag(BoardingViewFragment.TAG);
        assertNotNull(boarding);
        assertEquals(R.id.overlay_container, boarding.getId());

        main.popBackStack();
        // the next init finds the page seen
        main.onApplicationInitDone(App.get().getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag(BoardingViewFragment.TAG));
    }

    @Test
    public void deepLinksOpenTheEPaperKioskAndHandTheOnlineLinkToTheHomeTab() {
        start("dailynews://epaper/ausgabe/1001", true);
        assertEquals(View.VISIBLE, view(R.id.main_progress_view).getVisibility());
        settleDeepLink();
        assertEquals(View.VISIBLE, view(R.id.section_e_paper).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.kiosk_home_container).getVisibility());
        assertEquals(View.GONE, view(R.id.main_progress_view).getVisibility());
        assertNull(main.getIntent().getData());

        final List<EventOnlineDeepLink> links = new ArrayList<>();
        EvReceiver receiver = (event, data) -> links.add((EventOnlineDeepLink) data);
        EV.register(EventOnlineDeepLink.EV_NAME, receiver);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dailynews://online/m.dailynews.example/berlin/")));
        controller.pause().resume();
        settleDeepLink();
        assertEquals(View.VISIBLE, view(R.id.section_online).getVisibility());
        assertEquals("https://m.dailynews.example/berlin/", links.get(0).getDeepLinkUrl());
        assertEquals(SECTION_TYPES.ONLINE_HOME, links.get(0).getSectionType());
    }

    /** the link is checked 2 s after the start on a thread; the loading view goes 2 s later */
    private void settleDeepLink() {
        AppStart.idleFor(2_500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void topBarFlipsToTheEPaperSectionAndTheLogoGoesToItsHome() {
        start();
        view(R.id.mainTopBarEPaperBtn).performClick();
        Animation flip = view(R.id.main_app_layout).getAnimation();
        assertTrue(flip instanceof FlipAnimation);
        // the flip swaps the sections half way; drawing runs it on a device
        flip.initialize(100, 100, 100, 100);
        flip.getTransformation(0, new Transformation());
        flip.getTransformation(800, new Transformation());
        assertEquals(View.VISIBLE, view(R.id.section_e_paper).getVisibility());
        assertEquals(View.GONE, view(R.id.section_online).getVisibility());

        view(R.id.tabArchiveBtn).performClick();
        assertEquals(View.VISIBLE, view(R.id.kiosk_archive_container).getVisibility());
        view(R.id.mainTopBarLogo).performClick();
        assertEquals(View.VISIBLE, view(R.id.kiosk_home_container).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.kiosk_archive_container).getVisibility());
        assertTrue(view(R.id.tabHomeBtn).isActivated());
    }

    @Test
    public void burgerDrawerOpensWithTheSectionsEntriesAndOpensImprintAndDemo() {
        start();
        DrawerLayout drawer = view(R.id.main_drawer_layout);
        view(R.id.mainTopBarMenuBtn).performClick();
        // the drawer slides on drawn frames: run them
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // online state: the online resorts, not the e-paper entries
        assertEquals(View.VISIBLE, view(R.id.burger_menu_online_section).getVisibility());
        assertEquals(View.GONE, view(R.id.burger_menu_epaper_section).getVisibility());

        view(R.id.burger_menu_imprint_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment imprint = main.getTopFragment();
        assertTrue(imprint instanceof InAppWebViewFragment);
        assertEquals(R.id.overlay_container, imprint.getId());
        assertEquals("https://m.dailynews.example/impressum",
                shadowOf((android.webkit.WebView) imprint.getView().findViewById(R.id.inAppWebView)).getLastLoadedUrl());

        main.popBackStack();
        view(R.id.burger_menu_demo_pdf_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getTopFragment() instanceof ArchiveFragment);
        assertEquals(R.id.kiosk_extra_container, main.getTopFragment().getId());
    }

    @Test
    public void backClosesTheOverlayThenLeavesTheApp() {
        start();
        main.showInAppWebView("faqUrl");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getTopFragment());

        main.onBackPressed();
        assertNull(main.getTopFragment());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void afterARecreationBackAsksTheRestoredTabs() {
        start();
        controller.recreate();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(main.getSupportFragmentManager().findFragmentById(R.id.online_home_container),
                MainActivity.sTabFragments.get(3));
    }
}
