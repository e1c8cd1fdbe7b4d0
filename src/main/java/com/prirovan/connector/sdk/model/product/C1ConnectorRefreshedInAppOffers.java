package com.prirovan.connector.sdk.model.product;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;

import java.util.List;

/**
 * Result of an offer refresh: the offers, what triggered the refresh, and whether they come from
 * the cache because the web service could not be reached.
 */
public class C1ConnectorRefreshedInAppOffers {

    private final C1ConnectorGetInAppOffersResponse response;
    private final C1ConnectorProductSyncTrigger trigger;
    private final boolean fromCache;

    public C1ConnectorRefreshedInAppOffers(C1ConnectorGetInAppOffersResponse response, C1ConnectorProductSyncTrigger trigger, boolean fromCache) {
        this.response = response;
        this.trigger = trigger;
        this.fromCache = fromCache;
    }

    public List<C1ConnectorInAppOffer> getOffers() {
        return response.getOffers();
    }

    public boolean didOffersChange() {
        return response.isInAppOffersDidChange();
    }

    public C1ConnectorProductSyncTrigger getTrigger() {
        return trigger;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
