package com.prirovan.connector.sdk;

import static com.prirovan.connector.sdk.ConnectorTests.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.controller.InitInAppPurchasesListener2;
import com.prirovan.connector.sdk.controller.PurchaseController;
import com.prirovan.connector.sdk.controller.PurchaseHandler;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitializeInAppPurchasesResponse;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.C1Server;

/** Initialising, buying, registering and assigning purchases against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchasesTest {

    private static final String SKU = "dailynews.abo.monthly";

    private final C1Server server = C1Server.get();
    private final Init init = new Init();
    private final Handler handler = new Handler();

    @Before
    public void emptyStore() {
        BillingClient.forTestReset();
    }

    @Test
    public void withNoPurchasesTheInitFinishesEmpty() {
        C1Connector connector = registered();
        connector.initializeInAppPurchases(SERVICE_ID, init, handler);
        C1ConnectorInitializeInAppPurchasesResponse response = init.await();
        assertTrue(init.connected);
        assertEquals(0, response.getPurchasedCount());
        assertTrue(response.isComplete());
        assertFalse(response.hasSuccessfulItems());
    }

    @Test
    public void anOwnedPurchaseIsAcknowledgedRegisteredAndThenAssignedToTheUser() throws JSONException {
        String token = "token-" + UUID.randomUUID();
        BillingClient.forTestAddOwnedPurchase(purchase(token, false));
        C1Connector connector = registered();
        connector.initializeInAppPurchases(SERVICE_ID, init, handler);
        assertEquals(1, init.await().getPurchasedCount());
        assertTrue(BillingClient.forTestOwnedPurchases().get(0).isAcknowledged());
        Map<String, Object> registration = server.registeredPurchase(token);
        assertEquals(SKU, registration.get("product_reference_id"));
        assertEquals("GPA.1-" + token, registration.get("order_reference_number"));
        assertNull(server.purchaseOwner(token));

        // the user logs in; the app then assigns the purchases to them (C1.assignPurchaseToUser)
        String login = newLogin();
        String userId = server.addUser(login, "geheim", "Lea", "Leser");
        login(login, "geheim");
        connector.getUserModel().setUserId(userId);
        Result<C1ConnectorAssignPurchasesResponse> assign = new Result<>();
        connector.getPurchaseController().assignPurchasesToUser(userId, assign);
        assertEquals(1, assign.ok().getPurchase_ids().length);
        assertEquals(userId, server.purchaseOwner(token));

        Result<C1ConnectorAssignPurchasesResponse> again = new Result<>();
        connector.getPurchaseController().assignPurchasesToUser(userId, again);
        assertArrayEquals("already assigned: nothing sent", new String[0], again.ok().getPurchase_ids());
    }

    @Test
    public void aPurchaseBoughtWhileLoggedInIsRegisteredForTheUserAndACancelledOneFails() throws JSONException {
        BillingClient.forTestAddProduct(new SkuDetails("{\"productId\":\"" + SKU + "\",\"type\":\"subs\","
                + "\"price_amount_micros\":9990000,\"price_currency_code\":\"EUR\"}"));
        String token = "token-" + UUID.randomUUID();
        BillingClient.forTestBuyInNextFlow(purchase(token, false));
        C1Connector connector = registered();
        String login = newLogin();
        String userId = server.addUser(login, "geheim", "Lea", "Leser");
        login(login, "geheim");
        connector.getUserModel().setUserId(userId);
        connector.initializeInAppPurchases(SERVICE_ID, init, handler);
        init.await();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        connector.makePurchase(activity, SKU);
        waitFor(() -> handler.done);
        assertTrue(handler.success);
        assertEquals(userId, server.purchaseOwner(token));

        handler.done = false;
        connector.makePurchase(activity, SKU);
        waitFor(() -> handler.done);
        assertEquals(PurchaseController.ERROR_CODE_PURCHASE_FAILED, handler.failureCode);
    }

    private static Purchase purchase(String token, boolean acknowledged) throws JSONException {
        return new Purchase("{\"orderId\":\"GPA.1-" + token + "\",\"productId\":\"" + SKU + "\","
                + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}", "signatur");
    }

    private static final class Init implements InitInAppPurchasesListener2 {
        volatile C1ConnectorInitializeInAppPurchasesResponse response;
        boolean connected;

        @Override
        public void onPurchasesInitialized(C1ConnectorInitializeInAppPurchasesResponse response) {
            this.response = response;
        }

        @Override
        public void onFailure(Exception e) {
            throw new AssertionError(e);
        }

        @Override
        public void onPurchaseServiceConnected() {
            connected = true;
        }

        C1ConnectorInitializeInAppPurchasesResponse await() {
            waitFor(() -> response != null);
            return response;
        }
    }

    private static final class Handler implements PurchaseHandler {
        volatile boolean done;
        boolean success;
        int failureCode;

        @Override
        public void onPurchaseSuccess() {
            success = true;
            done = true;
        }

        @Override
        public void onPurchaseFailure(int code, String message) {
            failureCode = code;
            done = true;
        }
    }
}
