package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.batch.android.Batch;
import com.batch.android.json.JSONObject;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.obnomex.baseapp.c1sdk.C1;
import com.obnomex.baseapp.events.EventCloseInAppOnlineWeb;
import com.obnomex.baseapp.events.EventSSOTaskFinished;
import com.obnomex.baseapp.events.EventOnlineLogout;
import com.obnomex.baseapp.logic.SSOManager;
import com.obnomex.baseapp.view.BurgerMenuUserInfoFragment;
import com.obnomex.baseapp.view.InAppOnlineFragment;
import com.obnomex.baseapp.view.InAppWebViewOnlineWebInterface;
import com.obnomex.baseapp.view.OnlineWebInterface;
import com.obnomex.baseapp.view.RegisterViewFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.util.download.zip.ZipDir;
import com.prirovan.connector.sdk.remoting.WebService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.C1Server;
import stubserver.RedeemServer;


/** Sign-in, access and purchases from the app's start through C1 and its stand-ins. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountFlowsTest {

    /** Records the events it is registered for. */
    static final class Events implements EvReceiver {
        final List<String> names = new CopyOnWriteArrayList<>();
        final List<Object> data = new CopyOnWriteArrayList<>();

        Events(String... events) {
            for (String e : events) {
                EV.register(e, this);
            }
        }

        @Override
        public boolean uiEvent(String event, Object d) {
            names.add(event);
            data.add(d);
            return true;
        }
    }

    /** before the app is made: its URLs are mapped when it starts */
    @BeforeClass
    public static void servers() {
        AppStart.servers();
    }

    private static MainActivity launched;

    /**
     * The next test's app starts without this one's connector web service (its tracking id), and
     * this test's activity, finished, takes no more events.
     */
    @After
    public void endThisApp() {
        ReflectionHelpers.setStaticField(WebService.class, "instance", null);
        if (launched != null) {
            launched.finish();
            launched = null;
        }
    }

    /** The app's start; the connector's web service of an earlier test's app is dropped, as a new process would. */
    static MainActivity start() {
        ReflectionHelpers.setStaticField(WebService.class, "instance", null);
        MainActivity main = (MainActivity) AppStart.launch(null).get();
        launched = main;
        assertTrue("C1 registered the device",
                AppStart.idleUntil(() -> !C1.get().getTrackingId().isEmpty(), 20_000));
        return main;
    }

    static <T extends Fragment> T overlay(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** A Google ID token as Google signs it: header, claims (mail and names), signature. */
    static String idToken(String mail, String givenName, String familyName) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"email\":\"" + mail + "\",\"given_name\":\"" + givenName
                + "\",\"family_name\":\"" + familyName + "\",\"sub\":\"" + UUID.randomUUID() + "\"}";
        return b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(new byte[16]);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The burger's login entry opens the login page; its Google link starts the sign-in. */
    static void googleSignInFromTheLoginPage(MainActivity main) {
        // the burger's login entry opens the login page; its Google link starts the sign-in
        main.openMenu();
        AppStart.idleFor(200);
        View login = main.findViewById(R.id.burger_menu_sso_login_btn);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        AppStart.idleFor(200);
        InAppOnlineFragment page = overlay(main, InAppOnlineFragment.class);
        assertNotNull("login page", page);
        WebView web = page.getView().findViewById(R.id.inAppWebView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://m.dailynews.example" + Config.ONLINE_GOOGLE_SIGN_IN_URL));
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("Google's sign-in screen", signIn);
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());

    }

    @Test
    public void googleSignInFromTheLoginOverlayShowsTheUserAndLogoutEndsIt() {
        String mail = "lea." + UUID.randomUUID() + "@gmail.example";
        GoogleSignIn.forTestSetDeviceAccount(mail, idToken(mail, "Lea", "Lesend"));
        MainActivity main = start();
        Events events = new Events(SSOManager.EV_SSO_TASK_DONE, SSOManager.EV_SSO_LOGOUT);

        googleSignInFromTheLoginPage(main);
        assertTrue("evSSOTaskFinished", AppStart.idleUntil(() -> events.names.contains(SSOManager.EV_SSO_TASK_DONE), 20_000));
        assertTrue(SSOManager.INSTANCE.isUserLogged());
        assertEquals(mail, SSOManager.INSTANCE.getUserMail());
        assertFalse(SSOManager.INSTANCE.getC1GlobalSession().isEmpty());

        main.openMenu();
        AppStart.idleFor(200);
        assertEquals(mail, text(main.getWindow().getDecorView(), R.id.burger_item_logout_account_label));
        main.findViewById(R.id.burger_menu_sso_user_info_btn).performClick();
        AppStart.idleFor(200);
        View info = overlay(main, BurgerMenuUserInfoFragment.class).getView();
        assertTrue(text(info, R.id.burger_user_info_title).contains("Lea Lesend"));
        assertTrue(text(info, R.id.burger_user_info_description).contains(mail));

        // logout: the logout page's bridge reports it
        info.findViewById(R.id.burger_user_info_logout_btn).performClick();
        AppStart.idleFor(200);
        EV.post(EventOnlineLogout.EV_NAME, new EventOnlineLogout());
        assertTrue(AppStart.idleUntil(() -> events.names.contains(SSOManager.EV_SSO_LOGOUT), 10_000));
        assertFalse(SSOManager.INSTANCE.isUserLogged());
        assertEquals("", SSOManager.INSTANCE.getC1GlobalSession());
        main.openMenu();
        AppStart.idleFor(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.burger_menu_sso_login_btn).getVisibility());
    }

    @Test
    public void aMainIssueShowsThePaywallUntilTheStandInGrantsAnEntitlement() {
        MainActivity main = start();
        Events events = new Events(AboModel.EV_DOC_ACCESS_UPDATED);
        // the e-paper's home tab runs the access check: no SSO, so the device's subscription
        // (its tracking id) is checked
        main.findViewById(R.id.mainTopBarEPaperBtn).performClick();
        AppStart.idleFor(500);
        main.findViewById(R.id.tabHomeBtn).performClick();
        assertTrue(AppStart.idleUntil(() -> SSOManager.INSTANCE.getGPSubscriptionSSO() != null
                && SSOManager.INSTANCE.getGPSubscriptionSSO().getLastCheckStatus() == ExternalAbo.EXT_ABO_STATUS.VALID, 30_000));
        assertFalse(SSOManager.INSTANCE.isUserSubscriber());
        PdfDocumentArchived issue = App.get().archive().getArchivedDoc(
                App.get().getState().getPdfPlaces().findDocumentById(1001));
        main.handleDocumentClick(issue);
        AppStart.idleFor(200);
        InAppOnlineFragment paywall = overlay(main, InAppOnlineFragment.class);
        assertNotNull("paywall", paywall);

        events.names.clear();
        C1Server.get().grantTrackingEntitlement(C1.get().getTrackingId(), "tplus-entitlement");
        main.findViewById(R.id.tabHomeBtn).performClick();
        assertTrue("evDocAccessUpdated", AppStart.idleUntil(() -> !events.names.isEmpty(), 30_000));
        assertTrue(SSOManager.INSTANCE.isUserSubscriber());
        assertTrue(App.get().abo().hasDocAccess(issue));

        main.handleDocumentClick(issue);
        assertTrue("downloaded", AppStart.idleUntil(() -> App.get().getZipDirForDoc(issue).getStatus() == ZipDir.STATUS_READY, 30_000));
        main.handleDocumentClick(issue);
        AppStart.idleFor(200);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertNotNull("the reader opens", reader);
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
    }

    @Test
    public void aLoginWithAStaleSessionFailsAndASignedInUsersEntitlementOpensIssues() {
        String mail = "ole." + UUID.randomUUID() + "@gmail.example";
        GoogleSignIn.forTestSetDeviceAccount(mail, idToken(mail, "Ole", "Abonnent"));
        MainActivity main = start();
        Events events = new Events(SSOManager.EV_SSO_TASK_DONE, AboModel.EV_DOC_ACCESS_UPDATED);

        // a login page reporting a session C1 does not know: the check fails, nobody is logged in
        new OnlineWebInterface().postMessage("{\"event\":\"login\",\"session_id\":\"stale-session\"}");
        assertTrue(AppStart.idleUntil(() -> events.names.contains(SSOManager.EV_SSO_TASK_DONE), 20_000));
        EventSSOTaskFinished failed = (EventSSOTaskFinished) events.data.get(events.names.indexOf(SSOManager.EV_SSO_TASK_DONE));
        assertEquals(ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK, failed.getCheckResult());
        assertFalse(SSOManager.INSTANCE.isUserLogged());

        // the next login is not blocked by the failed one
        events.names.clear();
        events.data.clear();
        googleSignInFromTheLoginPage(main);
        assertTrue(AppStart.idleUntil(() -> events.names.contains(SSOManager.EV_SSO_TASK_DONE), 20_000));
        assertTrue(SSOManager.INSTANCE.isUserLogged());
        assertFalse(SSOManager.INSTANCE.isUserSubscriber());
        PdfDocumentArchived issue = App.get().archive().getArchivedDoc(
                App.get().getState().getPdfPlaces().findDocumentById(1001));
        assertFalse(App.get().abo().hasDocAccess(issue));

        // the user's entitlement (not the device's) opens the issue from their next login on
        String userId = SSOManager.INSTANCE.getUserId();
        C1Server.get().grantUserEntitlement(userId, "tpluspremium-entitlement");
        SSOManager.INSTANCE.logout();
        events.names.clear();
        googleSignInFromTheLoginPage(main);
        assertTrue(AppStart.idleUntil(() -> events.names.contains(SSOManager.EV_SSO_TASK_DONE), 20_000));
        assertEquals(userId, SSOManager.INSTANCE.getUserId());
        assertTrue(SSOManager.INSTANCE.isUserSubscriber());
        assertTrue(App.get().abo().hasDocAccess(issue));
        assertEquals("g\u00fcltig", SSOManager.INSTANCE.getSSOFeedbackStatusCode());
    }

    @Test
    public void aPurchaseFromBatchOrThePageGoesThroughTheMappingAndTheStoreAndIsAssignedAtRegistration() throws Exception {
        String sku = "dailynews.abo.monthly.play"; // main.json's productMapping of dailynews.abo.monthly
        BillingClient.forTestReset();
        BillingClient.forTestAddProduct(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\","
                + "\"price_amount_micros\":9990000,\"price_currency_code\":\"EUR\"}"));
        MainActivity main = start();
        assertTrue(AppStart.idleUntil(() -> C1.get().isInitialized(), 20_000));
        Events events = new Events(SSOManager.EV_SSO_GP_PURCHASE_SUCCESS);

        // a Batch message's action: the store's flow starts for the mapped product, ends unpaid
        JSONObject args = new JSONObject();
        args.put("productId", "dailynews.abo.monthly");
        assertTrue(Batch.Actions.performAction(main, "Purchase1", args));
        AppStart.idleFor(1000);
        assertEquals(sku, C1.getLastBoughtProductId());
        assertTrue(events.names.isEmpty());
        assertTrue(BillingClient.forTestOwnedPurchases().isEmpty());

        // the page's purchase button, with a purchase the test put in the store
        String token = "token-" + UUID.randomUUID();
        BillingClient.forTestBuyInNextFlow(new Purchase("{\"orderId\":\"GPA.1-" + token + "\",\"productId\":\"" + sku + "\","
                + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}", "signatur"));
        new OnlineWebInterface().postMessage("{\"event\":\"purchase\",\"product_id\":\"dailynews.abo.monthly\"}");
        assertTrue("evSSOGPPurchaseSuccess", AppStart.idleUntil(() -> !events.names.isEmpty(), 20_000));
        assertEquals(sku, C1Server.get().registeredPurchase(token).get("product_reference_id"));
        assertNull(C1Server.get().purchaseOwner(token));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull("the register page", overlay(main, RegisterViewFragment.class));

        // the register page reports the new user; the purchase becomes theirs
        String userId = C1Server.get().addUser("neu." + UUID.randomUUID() + "@example.org", "geheim", "Nele", "Neu");
        new OnlineWebInterface().postMessage("{\"event\":\"register\",\"message\":\"Willkommen\",\"sso_id\":\"" + userId + "\"}");
        assertTrue("assigned", AppStart.idleUntil(() -> userId.equals(C1Server.get().purchaseOwner(token)), 20_000));
    }

    @Test
    public void restoreFromTheSettingsAndFromThePageRegistersTheStoresPurchasesAndSaysDone() throws Exception {
        BillingClient.forTestReset();
        MainActivity main = start();
        assertTrue(AppStart.idleUntil(() -> C1.get().isInitialized(), 20_000));
        Events events = new Events(EventCloseInAppOnlineWeb.EV_NAME);

        // the store holds a purchase of this account the device has not registered
        String token = "token-" + UUID.randomUUID();
        BillingClient.forTestAddOwnedPurchase(ownedPurchase(token));
        main.showBurgerSettings();
        AppStart.idleFor(300);
        main.findViewById(R.id.burger_menu_restore_btn).performClick();
        AppStart.idleFor(300);
        assertTrue(AppStart.idleUntil(() -> C1Server.get().registeredPurchase(token) != null, 20_000));
        assertNotNull("the done message", ShadowDialog.getLatestDialog());
        List<String> shown = new ArrayList<>();
        AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.burger_menu_storage_restore_purchases_done_msg)));
        assertNotNull(SSOManager.INSTANCE.getGPSubscriptionSSO());

        // the page's "move purchases": the same restore, then the page closes with the done message
        String token2 = "token-" + UUID.randomUUID();
        BillingClient.forTestAddOwnedPurchase(ownedPurchase(token2));
        new InAppWebViewOnlineWebInterface().postMessage("{\"event\":\"move_purchases\"}");
        assertTrue(AppStart.idleUntil(() -> C1Server.get().registeredPurchase(token2) != null, 20_000));
        assertTrue(AppStart.idleUntil(() -> !events.names.isEmpty(), 5_000));
        assertEquals(R.string.burger_menu_storage_restore_purchases_done_msg,
                ((EventCloseInAppOnlineWeb) events.data.get(0)).getCloseMessageResId());
    }

    @Test
    public void theTenTicketsMigrationAsksItsServerOnceAtTheStartAndRestoresOnTrue() throws Exception {
        // a device that an earlier start registered: the migration waits only briefly for a tracking id
        start();
        endThisApp();
        String code = oldReaderRedeemCode(true);
        String token = startBuyingAfterTheStartsOwnPurchaseInit();
        assertTrue(AppStart.idleUntil(() -> C1Server.get().registeredPurchase(token) != null, 20_000));
        assertEquals(List.of(code + "/" + C1.get().getTrackingId()), asked(code));
        List<String> shown = new ArrayList<>();
        AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains(launched.getString(R.string.ten_tickets_migration_confirm_msg)));

        // another device's code holds no ticket: asked once, nothing is restored
        endThisApp();
        RuntimeEnvironment.getApplication().getSharedPreferences("spMigration10erManager", Context.MODE_PRIVATE).edit().clear().commit();
        String other = oldReaderRedeemCode(false);
        String token2 = startBuyingAfterTheStartsOwnPurchaseInit();
        assertTrue(AppStart.idleUntil(() -> asked(other).size() == 1, 20_000));
        AppStart.idleFor(1000);
        assertNull(C1Server.get().registeredPurchase(token2));
    }

    /** A redeem code stored as the old reader did, with a ticket of 10 on the redeem server or not. */
    private static String oldReaderRedeemCode(boolean ticketOf10) {
        BillingClient.forTestReset();
        String code = "R-" + UUID.randomUUID();
        RuntimeEnvironment.getApplication().getSharedPreferences("EREADER_PREFS", Context.MODE_PRIVATE).edit()
                .putString("pref_redeem_code", code).commit();
        if (ticketOf10) {
            RedeemServer.get().addTicketOf10(code);
        }
        return code;
    }

    /**
     * Starts the app while the redeem server holds its answer, until the start's own purchase
     * init is done; then a store purchase is made, which only a restore registers. Its token.
     */
    private static String startBuyingAfterTheStartsOwnPurchaseInit() throws Exception {
        String token = "token-" + UUID.randomUUID();
        synchronized (RedeemServer.get()) {
            start();
            assertTrue(AppStart.idleUntil(() -> C1.get().isInitialized(), 20_000));
            BillingClient.forTestAddOwnedPurchase(ownedPurchase(token));
        }
        return token;
    }

    private static List<String> asked(String code) {
        List<String> asked = new ArrayList<>();
        for (String a : RedeemServer.get().asked()) {
            if (a.startsWith(code + "/")) {
                asked.add(a);
            }
        }
        return asked;
    }

    @Test
    public void aSearchHitInAMainIssueOpensOnlyWithAccess() {
        MainActivity main = start();
        main.findViewById(R.id.mainTopBarEPaperBtn).performClick();
        AppStart.idleFor(300);
        main.performEpaperSearch("Haushalt");
        assertTrue("a hit", AppStart.idleUntil(() -> hit(main, "Senat beschließt neuen Haushalt") != null, 20_000));
        AppStart.idleFor(1000);
        hit(main, "Senat beschließt neuen Haushalt").performClick();
        AppStart.idleFor(300);
        assertNotNull("paywall", overlay(main, InAppOnlineFragment.class));
        assertNull(shadowOf(main).getNextStartedActivity());

        Events events = new Events(AboModel.EV_DOC_ACCESS_UPDATED);
        C1Server.get().grantTrackingEntitlement(C1.get().getTrackingId(), "tplus-entitlement");
        SSOManager.INSTANCE.checkAccess();
        assertTrue(AppStart.idleUntil(() -> SSOManager.INSTANCE.isUserSubscriber(), 30_000));
        hit(main, "Senat beschließt neuen Haushalt").performClick();
        AppStart.idleFor(300);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertNotNull("the article opens", article);
        assertEquals(PdfArticleActivity.class.getName(), article.getComponent().getClassName());
    }

    /** the search result row whose title is title, null while there is none */
    static View hit(MainActivity main, String title) {
        List<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getId() == R.id.global_search_item_title) {
                View row = v;
                while (row.getParent() instanceof View && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        return null;
    }

    static Purchase ownedPurchase(String token) throws org.json.JSONException {
        return new Purchase("{\"orderId\":\"GPA.2-" + token + "\",\"productId\":\"dailynews.abo.monthly.play\","
                + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"" + token + "\",\"acknowledged\":true}", "signatur");
    }
}
