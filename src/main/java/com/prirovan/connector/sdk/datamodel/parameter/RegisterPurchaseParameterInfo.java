package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a purchase registration: the store product, the store's order number and purchase token
 * (transaction_id), the price when known, and the caller's session, or in JWT mode the token.
 */
public class RegisterPurchaseParameterInfo {

    private String product_reference_id;
    private String user_id;
    private String amount;
    private String currency;
    private String service_id;
    private String transaction_id;
    private String order_reference_number;
    private String session;
    private String jwt;
    private String origin;

    public RegisterPurchaseParameterInfo(String product_reference_id, String user_id, String amount, String currency, String service_id, String transactionId, String order_reference_number, String sessionOrJwt, String origin, boolean isJwt) {
        this.product_reference_id = product_reference_id;
        this.user_id = user_id;
        this.amount = amount;
        this.currency = currency;
        this.service_id = service_id;
        this.transaction_id = transactionId;
        this.order_reference_number = order_reference_number;
        this.origin = origin;
        if (isJwt) {
            this.jwt = sessionOrJwt;
        } else {
            this.session = sessionOrJwt;
        }
    }
}
