package com.prirovan.connector.sdk;

import static com.prirovan.connector.sdk.ConnectorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOfferProvider;
import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;
import com.prirovan.connector.sdk.model.product.C1ConnectorRefreshedInAppOffers;
import com.prirovan.connector.sdk.remoting.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** In-app offers from CIP merged with the store's details, and the cached offers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InAppOffersTest {

    @Test
    public void offersGetTheStoreDetailsAndComeFromTheCacheWhenCipIsDown() throws Exception {
        BillingClient.forTestReset();
        BillingClient.forTestAddProduct(new SkuDetails("{\"productId\":\"dailynews.abo.monthly\",\"type\":\"subs\","
                + "\"price_amount_micros\":9990000,\"price_currency_code\":\"EUR\"}"));
        Application app = RuntimeEnvironment.getApplication();
        C1ConnectorSettings settings = settings();
        settings.setInAppOfferSyncTrigger(C1ConnectorProductSyncTrigger.START);
        connector(settings);
        C1ConnectorInAppOfferProvider provider = new C1ConnectorInAppOfferProvider(app, WebService.getInstance(), settings);
        Result<C1ConnectorRefreshedInAppOffers> atStart = new Result<>();
        provider.setOnRefreshInAppOffersListener(atStart);
        C1ConnectorRefreshedInAppOffers offers = atStart.ok();
        assertFalse(offers.isFromCache());
        assertTrue(offers.didOffersChange());
        assertEquals(C1ConnectorProductSyncTrigger.START, offers.getTrigger());
        // the store sells only the monthly one of the two CIP offers
        assertEquals(1, offers.getOffers().size());
        assertEquals(9990000, provider.getStoreProduct("dailynews.abo.monthly").getPriceAmountMicros());
        assertNull(provider.getInAppOffer("dailynews.abo.yearly"));

        C1ConnectorSettings offline = settings();
        offline.setCipBaseUrl(servers().url("c1-cip-offline.example"));
        connector(offline);
        C1ConnectorInAppOfferProvider nextStart = new C1ConnectorInAppOfferProvider(app, WebService.getInstance(), offline);
        Result<C1ConnectorRefreshedInAppOffers> manual = new Result<>();
        nextStart.setOnRefreshInAppOffersListener(manual);
        nextStart.refreshInAppOffers(C1ConnectorProductSyncTrigger.MANUAL);
        C1ConnectorRefreshedInAppOffers cached = manual.ok();
        assertTrue(cached.isFromCache());
        assertEquals(C1ConnectorProductSyncTrigger.MANUAL, cached.getTrigger());
        assertEquals("dailynews.abo.monthly", cached.getOffers().get(0).getIdentifier());
        assertEquals("EUR", cached.getOffers().get(0).getStoreProduct().getPriceCurrencyCode());
    }
}
