package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a purchase assignment: the registered purchase (by its purchase token in
 * offer_reference_id, or by its order number) goes to user_id. The caller's identity is the
 * session, or in JWT mode the token.
 */
public class AssignPurchaseParameterInfo {

    private String order_reference_number;
    private String user_id;
    private String tracking_id;
    private String offer_reference_id;
    private String service_id;
    private String session;
    private String jwt;

    public AssignPurchaseParameterInfo(String order_reference_number, String user_id, String tracking_id, String offer_reference_id, String service_id, String sessionOrJwt, boolean isJwt) {
        this.order_reference_number = order_reference_number;
        this.user_id = user_id;
        this.tracking_id = tracking_id;
        this.offer_reference_id = offer_reference_id;
        this.service_id = service_id;
        if (isJwt) {
            this.jwt = sessionOrJwt;
        } else {
            this.session = sessionOrJwt;
        }
    }
}
