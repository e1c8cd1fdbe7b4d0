package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.batch.android.Batch;
import com.obnomex.baseapp.cmp.ConsentManager;
import com.obnomex.baseapp.logic.BatchManager;
import com.obnomex.baseapp.logic.StartSectionManager;
import com.obnomex.baseapp.view.InAppWebViewFragment;
import com.obnomex.p4p.App;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Consent, push channels, the splash ad, the start section, help and feedback. */
public class SettingsJobsTest extends AppTestBase {

    @Test
    public void consentIsAskedOnTheFirstStartSwitchesTheTrackersAndOpensAgainFromTheSettings() {
        start(null, true, false);
        // the consent message waits for the C1 tracking id (the auth id)
        assertTrue(AppStart.idleUntil(() -> button("Accept all") != null, 15_000));
        assertFalse(ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.ADJUST));

        button("Accept all").performClick();
        frames();
        assertNull(button("Accept all"));
        assertTrue(ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.ADJUST));
        assertTrue(ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.BATCH));

        main.showBurgerSettings();
        frames();
        view(R.id.burger_menu_consent_btn).performClick();
        frames();
        assertNotNull(button("Reject all"));
        // the back key closes the message without a choice
        main.onBackPressed();
        frames();
        assertNull(button("Reject all"));
        assertTrue(ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.ADJUST));
    }

    private Button button(String text) {
        List<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (ArrayList<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button && v.isShown()) {
                return (Button) v;
            }
        }
        return null;
    }

    @Test
    public void pushSwitchesStartOnAndChangeTheChannelTags() {
        start();
        main.showPushOptions();
        frames();
        CompoundButton news = view(R.id.burger_push_switch_2);
        assertTrue(news.isChecked());
        assertTrue(Batch.User.forTestTags("thematic_optins").contains("Eilmeldungen"));

        news.performClick();
        assertFalse(BatchManager.INSTANCE.getSwitchState(BatchManager.SWITCH_TYPES.NEWS));
        assertFalse(Batch.User.forTestTags("thematic_optins").contains("Eilmeldungen"));
        assertTrue(Batch.User.forTestTags("thematic_optins").contains("berlin"));
    }

    @Test
    public void splashAdIsShownOnceAfterTheInit() {
        start();
        assertTrue(MainActivity.sAdWasShown.get());
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals("Ad", ((TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

        ad.dismiss();
        main.onApplicationInitDone(App.get().getState());
        frames();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startSectionChosenInTheSettingsIsUsedOnTheNextStart() {
        start();
        main.showBurgerSettings();
        frames();
        View ePaper = view(R.id.burger_item_start_section_epaper_btn);
        assertTrue(ePaper.isEnabled());
        assertFalse(view(R.id.burger_item_start_section_online_btn).isEnabled());
        ePaper.performClick();
        assertFalse(ePaper.isEnabled());
        assertEquals(StartSectionManager.MAIN_SECTIONS.E_PAPER,
                StartSectionManager.INSTANCE.getStartSection(RuntimeEnvironment.getApplication()));

        stopApp();
        start();
        assertEquals(View.VISIBLE, view(R.id.section_e_paper).getVisibility());
        assertEquals(View.GONE, view(R.id.section_online).getVisibility());
    }

    @Test
    public void helpAndFeedbackRateShareMailAndFaq() {
        start();
        main.showBurgerFeedbackSection();
        frames();
        view(R.id.burger_menu_rating_btn).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), rate.getDataString());

        view(R.id.burger_menu_app_share_btn).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + main.getPackageName()));

        view(R.id.burger_menu_feedback_btn).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // the main JSON's address for the country (here US: none), else its default one
        assertEquals("apps@dailynews.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback zur Dailynews-App", mail.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("App-Version: 2.0.6 (468)") && body.contains("App-ID: 4711") && body.contains("Abo-Status: ungültig"));

        view(R.id.burger_menu_faq_btn).performClick();
        frames();
        InAppWebViewFragment faq = (InAppWebViewFragment) main.getTopFragment();
        assertEquals("https://m.dailynews.example/faq",
                shadowOf((WebView) faq.getView().findViewById(R.id.inAppWebView)).getLastLoadedUrl());
    }

    @Test
    public void pushSwitchWithoutNetworkFlipsBackAndKeepsTheChannel() {
        start();
        main.showPushOptions();
        frames();
        CompoundButton news = view(R.id.burger_push_switch_2);
        assertTrue(news.isChecked());
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);

        news.performClick();
        assertTrue(news.isChecked());
        assertTrue(BatchManager.INSTANCE.getSwitchState(BatchManager.SWITCH_TYPES.NEWS));
    }
}
