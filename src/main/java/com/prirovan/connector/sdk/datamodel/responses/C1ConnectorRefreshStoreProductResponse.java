package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.SkuDetails;

/**
 * The store details of one product; null when the store does not know it.
 */
public class C1ConnectorRefreshStoreProductResponse {

    private SkuDetails product;

    public void setProduct(SkuDetails product) {
        this.product = product;
    }

    public SkuDetails getProduct() {
        return product;
    }
}
