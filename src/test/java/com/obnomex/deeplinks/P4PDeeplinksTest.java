package com.obnomex.deeplinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PTests;
import com.obnomex.p4p.TestP4PApp;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.paylib.SkuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The buy deep link (obnomex://engine/buy/GROUP/PRODUCT) through PayLib against the billing
 * stand-in, and the redeem-coupon link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class P4PDeeplinksTest {

	private static final String BUY = "obnomex://engine/buy/10/dailynews.abo.monthly";

	/** The buy handler, with what PayLib told it kept. */
	public static class WatchedBuyHandler extends BuyDeeplinkHandler {
		final List<List<SkuItem>> itemData = new ArrayList<>();
		final List<Boolean> results = new ArrayList<>();

		@Override
		public void payLibItemDataLoaded(List<SkuItem> items) {
			itemData.add(items);
			super.payLibItemDataLoaded(items);
		}

		@Override
		public void payLibPurchaseResult(String requestId, SkuItem item, boolean success, Object tag) {
			results.add(success);
			super.payLibPurchaseResult(requestId, item, success, tag);
		}
	}

	/** The reader in front, which the purchase screen and the success message need. */
	public static class FrontActivity extends P4PActivity {
	}

	private WatchedBuyHandler handler;
	private PdfDocument doc;

	@Before
	public void setUp() {
		App app = started();
		BillingClient.forTestReset();
		handler = new WatchedBuyHandler();
		P4PDeeplinks.setHandler(handler);
		doc = app.getState().getPdfPlaces().findGroupById(10).getLatestDoc();
		Robolectric.buildActivity(FrontActivity.class).setup();
	}

	private static void offerMonthlyAbo() throws Exception {
		BillingClient.forTestAddProduct(new SkuDetails(new JSONObject().put("productId", "dailynews.abo.monthly")
				.put("type", "subs").put("price_amount_micros", 9990000).put("price_currency_code", "EUR").toString()));
	}

	@Test
	public void buyLinkEndsUnpaidWhenTheStoreFlowBringsNoPurchase() throws Exception {
		offerMonthlyAbo();
		assertSame(handler, P4PDeeplinks.findHandlerForUrl(BUY));
		assertTrue(handler.handleUrl(BUY));
		P4PTests.await("purchase result", () -> !handler.results.isEmpty());
		assertEquals(1, handler.itemData.get(0).size());
		assertEquals(9.99, handler.itemData.get(0).get(0).getPriceVal(), 0.0001);
		assertEquals(SkuItem.SkuItemType.SUBSCRIPTION, handler.itemData.get(0).get(0).getItemType());
		assertFalse("unpaid", handler.results.get(0));
		assertNull("no success message", ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(BillingClient.forTestOwnedPurchases().isEmpty());
		assertFalse(App.get().abo().hasDocAccess(doc));
	}

	@Test
	public void withoutTheProductInTheStoreNoPurchaseStarts() {
		assertTrue(handler.handleUrl(BUY));
		P4PTests.await("item data", () -> !handler.itemData.isEmpty());
		assertTrue(handler.itemData.get(0).isEmpty());
		assertTrue(handler.results.isEmpty());
		assertFalse("an unknown group", handler.handleUrl("obnomex://engine/buy/99/x"));
	}

	@Test
	public void purchaseSetByTheTestOpensTheGroupAndCarriesItsPayload() throws Exception {
		offerMonthlyAbo();
		BillingClient.forTestBuyInNextFlow(new Purchase(new JSONObject().put("orderId", "GPA.1").put("productId", "dailynews.abo.monthly")
				.put("purchaseToken", "tok-1").put("purchaseTime", 1).put("acknowledged", false).toString(), "sig"));
		assertTrue(handler.handleUrl(BUY));
		P4PTests.await("purchase result", () -> !handler.results.isEmpty());
		assertTrue(handler.results.get(0));
		assertTrue(App.get().abo().hasDocAccess(doc));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kauf erfolgreich", shadowOf(shown).getTitle().toString());
		P4PTests.await("acknowledged", () -> BillingClient.forTestOwnedPurchases().get(0).isAcknowledged());
		String payload = new JSONObject(BillingClient.forTestOwnedPurchases().get(0).getOriginalJson()).getString("developerPayload");
		assertTrue(payload, payload.contains("&dailynews.abo.monthly&9.99&EUR&"));
	}

	@Test
	public void redeemLinkKeepsTheCouponCode() {
		P4PDeeplinkHandler redeem = P4PDeeplinks.findHandlerForUrl("obnomex://engine/redeem/ABC-123");
		assertTrue(redeem instanceof RedeemCouponDeeplinkHandler);
		assertFalse(redeem.handleUrl("obnomex://engine/redeem/"));
		assertTrue(redeem.handleUrl("obnomex://engine/redeem/ABC-123"));
		assertEquals("ABC-123", App.get().getSharedPreferences("EREADER_PREFS", Context.MODE_PRIVATE).getString("pref_redeem_code", null));
		assertNull(P4PDeeplinks.findHandlerForUrl("dailynews://epaper/1001"));
	}

	private static App started() {
		assertTrue("app init", P4PTests.awaitInit().isOk());
		return App.get();
	}
}
