package com.prirovan.connector.sdk.model;

/**
 * An owned subscription as the store reports it: the SKU, the purchase data and its signature.
 */
public class PurchasedItem {

    private final String sku;
    private final String data;
    private final String signature;

    public PurchasedItem(String sku, String data, String signature) {
        this.sku = sku;
        this.data = data;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getData() {
        return data;
    }

    public String getSignature() {
        return signature;
    }
}
