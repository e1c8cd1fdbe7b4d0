package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

/**
 * An in-app offer: its store product identifier and, once merged, the store's details. The
 * details are kept as their JSON so that the offers can be cached; offers are equal when their
 * identifiers are.
 */
public class C1ConnectorInAppOffer {

    private String identifier;
    private String storeProductJson;
    private transient SkuDetails storeProduct;

    public String getIdentifier() {
        return identifier;
    }

    /** The store's details, or null before they were merged in. */
    public SkuDetails getStoreProduct() {
        if (storeProduct == null && storeProductJson != null) {
            try {
                storeProduct = new SkuDetails(storeProductJson);
            } catch (JSONException e) {
                storeProductJson = null;
            }
        }
        return storeProduct;
    }

    public void setSkuDetailsInformation(SkuDetails details) {
        identifier = details.getSku();
        storeProduct = details;
        storeProductJson = details.getOriginalJson();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof C1ConnectorInAppOffer
                && identifier != null && identifier.equals(((C1ConnectorInAppOffer) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }
}
