package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app offers of the store: {"offers": [{"identifier"}, ...]}.
 */
public class C1ConnectorGetInAppOffersResponse {

    private List<C1ConnectorInAppOffer> offers;
    /** Set locally: whether the offers differ from the previous answer. */
    private transient boolean inAppOffersDidChange;

    public List<C1ConnectorInAppOffer> getOffers() {
        return offers;
    }

    public void setOffers(List<C1ConnectorInAppOffer> offers) {
        this.offers = offers;
    }

    public boolean isInAppOffersDidChange() {
        return inAppOffersDidChange;
    }

    public void setInAppOffersDidChange(boolean inAppOffersDidChange) {
        this.inAppOffersDidChange = inAppOffersDidChange;
    }

    /**
     * Replaces the offers with one offer per store product, built from the store's details.
     */
    public void overwriteOffers(List<SkuDetails> details) {
        List<C1ConnectorInAppOffer> storeOffers = new ArrayList<>();
        for (SkuDetails skuDetails : details) {
            C1ConnectorInAppOffer offer = new C1ConnectorInAppOffer();
            offer.setSkuDetailsInformation(skuDetails);
            storeOffers.add(offer);
        }
        this.offers = storeOffers;
    }
}
