package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.logic.WebBookmarksManager;
import com.obnomex.baseapp.model.WebArticle;
import com.obnomex.baseapp.view.InAppOnlineFragment;
import com.obnomex.baseapp.view.InAppWebViewFragment;
import com.obnomex.baseapp.view.OnlineHomeFragment;
import com.obnomex.baseapp.view.OnlinePlusFragment;
import com.obnomex.baseapp.view.OnlineWebInterface;
import com.obnomex.baseapp.view.OnlineWebViewClient;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.util.HttpHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The online section (and the web side of login/register) from the app's start,
 * against the online feeds of the replacement servers. WebView runs no JavaScript here, so a
 * page's bridge calls are made as the page makes them, through its "appInterface".
 */
public class OnlineJobsTest extends AppTestBase {

    @Before
    public void startApp() {
        // the share debounce is static: each test starts undebounced
        ReflectionHelpers.setStaticField(MainActivity.class, "mEVOnlineShareTimeStamp", -1L);
        start();
        AppStart.idleFor(300);
    }

    @After
    public void finishApp() {
        // a finishing activity lets go of the events
        main.finish();
    }

    @Test
    public void onlineTabsLoadTheirPagesAndGoBackInTheirHistory() {
        ShadowWebView home = shadowOf(web(OnlineHomeFragment.TAG));
        assertEquals(HttpHelper.resolveUrl(Config.ONLINE_URL_HOME), home.getLastLoadedUrl());
        assertEquals("app", home.getLastAdditionalHttpHeaders().get("X-TSP-Context"));
        assertTrue(home.getJavascriptInterface("appInterface") instanceof OnlineWebInterface);
        assertTrue(page(home.getLastLoadedUrl()).contains("Senat beschließt den Doppelhaushalt"));
        ShadowWebView plus = shadowOf(web(OnlinePlusFragment.TAG));
        assertEquals(HttpHelper.resolveUrl(OnlinePlusFragment.PLUS_URL_HOME), plus.getLastLoadedUrl());
        assertTrue(page(plus.getLastLoadedUrl()).contains("Der Hafen braucht einen neuen Plan"));

        // the plus tab is shown and the hidden home page pauses
        main.findViewById(R.id.tabOnlineTaggesSpiegelBtn).performClick();
        AppStart.idleFor(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.online_tagesspiegel_container).getVisibility());
        assertTrue(home.wasOnPauseCalled());

        // back goes back in the shown tab's page history
        plus.setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, plus.getGoBackInvocations());
        assertEquals(0, home.getGoBackInvocations());
    }

    @Test
    public void burgerMenuSectionLoadsItsUrlInTheHomeTab() {
        ViewGroup section = main.findViewById(R.id.burger_menu_online_section);
        assertTrue("menu from the feed", AppStart.idleUntil(() -> section.getChildCount() > 0, 10_000));
        main.findViewById(R.id.tabOnlineTaggesSpiegelBtn).performClick();
        View politik = null;
        for (int i = 0; i < section.getChildCount(); i++) {
            TextView title = section.getChildAt(i).findViewById(R.id.burger_item_title);
            if ("Politik".contentEquals(title.getText())) politik = section.getChildAt(i);
        }
        assertNotNull(politik);
        politik.performClick();
        AppStart.idleFor(100);

        assertEquals(View.VISIBLE, main.findViewById(R.id.online_home_container).getVisibility());
        String url = shadowOf(web(OnlineHomeFragment.TAG)).getLastLoadedUrl();
        assertEquals(HttpHelper.resolveUrl("https://m.dailynews.example/politik/"), url);
        assertTrue(page(url).contains("Gipfeltreffen in Genf"));
        assertTrue(!page(url).contains("Mieten steigen"));
    }

    @Test
    public void onlineSearchLoadsTheSearchUrlInTheHomeTab() {
        EditText edit = main.findViewById(R.id.burger_menu_search_edit);
        edit.setText("Derby");
        main.findViewById(R.id.burger_menu_search_btn).performClick();
        AppStart.idleFor(100);

        String url = shadowOf(web(OnlineHomeFragment.TAG)).getLastLoadedUrl();
        assertEquals(HttpHelper.resolveUrl(Config.ONLINE_MENU_SEARCH_URL + "Derby"), url);
        assertTrue(page(url).contains("1 Treffer"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.online_home_container).getVisibility());
    }

    @Test
    public void deepLinksReachTheHomeAndThePlusTab() {
        String sport = HttpHelper.resolveUrl("https://m.dailynews.example/sport/");
        controller.pause().newIntent(AppStart.launchIntent(RuntimeEnvironment.getApplication(),
                "dailynews://online/m.dailynews.example/sport/")).resume();
        assertTrue(clockUntil(() -> sport.equals(shadowOf(web(OnlineHomeFragment.TAG)).getLastLoadedUrl())));
        assertEquals(View.VISIBLE, main.findViewById(R.id.online_home_container).getVisibility());

        String plus = HttpHelper.resolveUrl("https://plus.daily-news.example/interview-hafen-2002.html");
        controller.pause().newIntent(AppStart.launchIntent(RuntimeEnvironment.getApplication(),
                "dailynews://online/plus.daily-news.example/interview-hafen-2002.html")).resume();
        assertTrue(clockUntil(() -> plus.equals(shadowOf(web(OnlinePlusFragment.TAG)).getLastLoadedUrl())));
        assertTrue(page(plus).contains("Hafenchefin"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.online_tagesspiegel_container).getVisibility());
    }

    @Test
    public void afterARecreationTheBookmarksRowsBelongToTheNewScreen() {
        main.findViewById(R.id.tabOnlineBookmarksBtn).performClick();
        AppStart.idleFor(100);
        controller.recreate();
        main = controller.get();
        AppStart.idleFor(100);
        RecyclerView list = main.findViewById(R.id.online_bookmarks_container).findViewById(R.id.bookmarksRecycler);
        assertSame(main, list.getChildAt(0).getContext());
    }

    @Test
    public void bookmarksFromTheBridgeAppearInTheBookmarksTabOpenAndDelete() {
        OnlineWebInterface bridge = (OnlineWebInterface) shadowOf(web(OnlineHomeFragment.TAG)).getJavascriptInterface("appInterface");
        bridge.postMessage("{\"event\":\"add_bookmark\",\"id\":1003}");
        AppStart.idleFor(300);
        bridge.postMessage("{\"event\":\"add_bookmark\",\"id\":2001}");
        main.findViewById(R.id.tabOnlineBookmarksBtn).performClick();
        RecyclerView list = main.findViewById(R.id.online_bookmarks_container).findViewById(R.id.bookmarksRecycler);
        assertTrue("two bookmarks from the feed", AppStart.idleUntil(() -> rows(list).size() == 2, 10_000));
        assertTrue(rows(list).get(0).contains("Mieten steigen weiter"));
        assertTrue(rows(list).get(1).contains("Warum die Baustellen der Stadt nie fertig werden"));

        // a row opens its article in the home tab
        row(list, 1).performClick();
        AppStart.idleFor(100);
        assertEquals(HttpHelper.resolveUrl("https://m.dailynews.example/wirtschaft/mieten-steigen-weiter-1003.html"),
                shadowOf(web(OnlineHomeFragment.TAG)).getLastLoadedUrl());

        // delete the first in the bookmarks tab's edit mode
        main.findViewById(R.id.tabOnlineBookmarksBtn).performClick();
        AppStart.idleFor(100);
        list.findViewById(R.id.bookmarksTopBarIssueDeleteBtn).performClick();
        row(list, 1).performClick();
        list.findViewById(R.id.bookmarksTopBarIssueDeleteConfirmBtn).performClick();
        AppStart.idleFor(100);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("one left", AppStart.idleUntil(() -> rows(list).size() == 1, 10_000));
        assertTrue(rows(list).get(0).contains("Warum die Baustellen"));

        // another device's sync swaps it for another: as many bookmarks, another article
        List<WebArticle> synced = new ArrayList<>();
        synced.add(new WebArticle(1003, "https://m.dailynews.example/wirtschaft/mieten-steigen-weiter-1003.html", "Mieten steigen weiter", ""));
        EV.post(WebBookmarksManager.EV_BOOKMARKS_LOADED, new WebBookmarksManager.EventWebBookmarksLoaded(true, synced));
        assertTrue("the synced one", AppStart.idleUntil(() -> rows(list).get(0).contains("Mieten steigen weiter"), 10_000));

        // the page's remove takes the other
        bridge.postMessage("{\"event\":\"remove_bookmark\",\"id\":2001}");
        assertTrue("none left", AppStart.idleUntil(() -> rows(list).isEmpty(), 10_000));
    }

    @Test
    public void linksFromAPageGoInPageToViewToACustomTabOrToTheOverlay() {
        WebView view = web(OnlineHomeFragment.TAG);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client instanceof OnlineWebViewClient);

        client.shouldOverrideUrlLoading(view, "https://www.newsportal.example/politik/artikel.html");
        assertEquals("https://m.newsportal.example/politik/artikel.html", shadowOf(view).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(view, "https://m.dailynews.example/beilage/programm.pdf");
        AppStart.idleFor(100);
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("https://m.dailynews.example/beilage/programm.pdf", pdf.getDataString());

        client.shouldOverrideUrlLoading(view, "https://partner.example/empfehlung?utm_source=outbrain");
        AppStart.idleFor(100);
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue("a Custom Tab", tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals("app", tab.getBundleExtra("com.android.browser.headers").getString("X-TSP-Context"));

        client.shouldOverrideUrlLoading(view, "https://www.dailynews.example/impressum/");
        AppStart.idleFor(100);
        Fragment overlay = main.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
        assertTrue(overlay instanceof InAppOnlineFragment);
        assertEquals("https://www.dailynews.example/impressum/",
                shadowOf((WebView) overlay.getView().findViewById(R.id.inAppWebView)).getLastLoadedUrl());
    }

    @Test
    public void shareFromThePageOpensTheChooser() {
        OnlineWebInterface bridge = (OnlineWebInterface) shadowOf(web(OnlineHomeFragment.TAG)).getJavascriptInterface("appInterface");
        bridge.postMessage("{\"event\":\"share\",\"url\":\"https://m.dailynews.example/sport/derby-am-samstag-1005.html\","
                + "\"title\":\"Derby am Samstag\"}");
        AppStart.idleFor(100);
        Intent send = chooser();
        assertEquals("https://m.dailynews.example/sport/derby-am-samstag-1005.html", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Derby am Samstag", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void articleBarSharesGoesHomeAndToPlus() {
        WebView view = web(OnlineHomeFragment.TAG);
        // an article page starts in the shown home tab: the article bar replaces the tab bar
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://checkpoint.newsportal.example/artikel/42", null);
        AppStart.idleFor(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.incl_online_article_bottom_bar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.incl_online_bottom_bar).getVisibility());
        String shown = view.getUrl();

        main.findViewById(R.id.articleOnlineShareBtn).performClick();
        AppStart.idleFor(100);
        assertEquals(shown, chooser().getStringExtra(Intent.EXTRA_TEXT));

        view.loadUrl("https://m.dailynews.example/kultur/");
        main.findViewById(R.id.articleOnlineTaggesSpiegelBtn).performClick();
        AppStart.idleFor(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.online_tagesspiegel_container).getVisibility());
        assertEquals(HttpHelper.resolveUrl(Config.ONLINE_URL_HOME), shadowOf(view).getLastLoadedUrl());
        assertEquals(HttpHelper.resolveUrl(OnlinePlusFragment.PLUS_URL_HOME),
                shadowOf(web(OnlinePlusFragment.TAG)).getLastLoadedUrl());

        main.findViewById(R.id.articleOnlineHomeBtn).performClick();
        AppStart.idleFor(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.online_home_container).getVisibility());
    }

    @Test
    public void imprintPrivacyTermsAndFaqOpenInTheInAppWebView() {
        int[] buttons = {R.id.burger_menu_imprint_btn, R.id.burger_menu_privacy_btn, R.id.burger_menu_terms_btn};
        String[] keys = {"imprintUrl", "privacyUrl", "termsUrl"};
        String[] titles = {"Impressum", "Datenschutz", "Nutzungsbedingungen"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            AppStart.idleFor(100);
            String url = inAppWebViewUrl();
            assertEquals(App.get().getState().getMainJSON().getParameter(keys[i]), url);
            assertTrue(page(HttpHelper.resolveUrl(url)).contains("<h1>" + titles[i] + "</h1>"));
            main.onBackPressed();
            AppStart.idleFor(100);
        }
        main.findViewById(R.id.burger_menu_feedback_section_btn).performClick();
        AppStart.idleFor(100);
        main.findViewById(R.id.burger_menu_faq_btn).performClick();
        AppStart.idleFor(100);
        assertEquals(App.get().getState().getMainJSON().getParameter("faqUrl"), inAppWebViewUrl());
        assertTrue(page(HttpHelper.resolveUrl(inAppWebViewUrl())).contains("Häufige Fragen"));
    }

    @Test
    public void bridgeLogoutAndRegisterReachMainActivityAndTheOverlay() {
        List<String> logouts = new ArrayList<>();
        EvReceiver logout = (event, data) -> logouts.add(event);
        EV.register("evSSOLogout", logout);

        main.showSSOLogoutWindow();
        AppStart.idleFor(100);
        Fragment overlay = main.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
        OnlineWebInterface bridge = (OnlineWebInterface) shadowOf((WebView) overlay.getView()
                .findViewById(R.id.inAppWebView)).getJavascriptInterface("appInterface");
        bridge.postMessage("{\"event\":\"logout_start\"}");
        AppStart.idleFor(100);
        assertEquals(View.VISIBLE, overlay.getView().findViewById(R.id.inapp_blocking_progress_view).getVisibility());
        bridge.postMessage("{\"event\":\"logout\",\"close_view\":true}");
        AppStart.idleFor(100);
        assertTrue("logged out", !logouts.isEmpty());
        assertTrue("overlay closed", main.getSupportFragmentManager().findFragmentById(R.id.overlay_container) == null);

        main.showSSOLoginWindow();
        AppStart.idleFor(100);
        overlay = main.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
        bridge = (OnlineWebInterface) shadowOf((WebView) overlay.getView().findViewById(R.id.inAppWebView))
                .getJavascriptInterface("appInterface");
        bridge.postMessage("{\"event\":\"register\",\"message\":\"Willkommen an Bord\",\"sso_id\":\"u-17\"}");
        AppStart.idleFor(100);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Willkommen an Bord", shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleFor(100);
        assertTrue("overlay closed", main.getSupportFragmentManager().findFragmentById(R.id.overlay_container) == null);
    }

    /** Runs the main looper with its clock going (the deep-link check sleeps 2 s on a thread). */
    private static boolean clockUntil(BooleanSupplier condition) {
        return AppStart.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        }, 10_000);
    }

    private WebView web(String tag) {
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(tag);
        return tab.getView().findViewById(R.id.onlineWebView);
    }

    private String inAppWebViewUrl() {
        Fragment overlay = main.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
        assertTrue(overlay instanceof InAppWebViewFragment);
        return shadowOf((WebView) overlay.getView().findViewById(R.id.inAppWebView)).getLastLoadedUrl();
    }

    private Intent chooser() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    /** The texts of the list's article rows (the count header left out). */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) row(list, i).findViewById(R.id.bookmark_item_title)).getText().toString());
        }
        return rows;
    }

    /** The row at position i, laid out as on screen. */
    private static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String page(String url) {
        HttpHelper.Response<String> response = HttpHelper.RequestGet(url);
        assertTrue(url, response.httpOK());
        return response.getContent();
    }
}
