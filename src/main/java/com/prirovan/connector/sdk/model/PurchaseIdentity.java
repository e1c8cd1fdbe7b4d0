package com.prirovan.connector.sdk.model;

import com.android.billingclient.api.Purchase;

import java.util.Objects;

/**
 * What identifies a store purchase in the stored sets of registered and assigned purchases.
 */
public class PurchaseIdentity {

    private String productId;
    private String purchaseToken;
    private String orderId;

    public PurchaseIdentity(Purchase purchase) {
        this(purchase.getSku(), purchase.getPurchaseToken(), purchase.getOrderId());
    }

    public PurchaseIdentity(String productId, String purchaseToken, String orderId) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PurchaseIdentity)) {
            return false;
        }
        PurchaseIdentity other = (PurchaseIdentity) o;
        return Objects.equals(productId, other.productId)
                && Objects.equals(purchaseToken, other.purchaseToken)
                && Objects.equals(orderId, other.orderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(productId, purchaseToken, orderId);
    }

    @Override
    public String toString() {
        return productId + "/" + orderId;
    }
}
