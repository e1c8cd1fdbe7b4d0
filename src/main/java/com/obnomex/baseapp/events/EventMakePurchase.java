package com.obnomex.baseapp.events;

/**
 * Asks the main screen to buy the in-app product with this id (posted by the Batch in-app action).
 */
public class EventMakePurchase {

    public static final String EV_NAME = EventMakePurchase.class.getSimpleName();

    private final String productId;

    public EventMakePurchase(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "EventMakePurchase{" +
                "productId='" + productId + '\'' +
                '}';
    }
}
