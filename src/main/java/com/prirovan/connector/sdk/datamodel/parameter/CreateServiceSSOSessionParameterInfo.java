package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a service SSO session for a user, who is named by user_id, or in JWT mode by the token.
 */
public class CreateServiceSSOSessionParameterInfo {

    private String user_id;
    private String jwt;
    private String service_id;
    private String sso_token;
    private String origination_page;
    private String ip;
    private String origin;

    public CreateServiceSSOSessionParameterInfo(String userIdOrJwt, String service_id, String sso_token, String origination_page, String ip, String origin, boolean isJwt) {
        if (isJwt) {
            this.jwt = userIdOrJwt;
        } else {
            this.user_id = userIdOrJwt;
        }
        this.service_id = service_id;
        this.sso_token = sso_token;
        this.origination_page = origination_page;
        this.ip = ip;
        this.origin = origin;
    }
}
