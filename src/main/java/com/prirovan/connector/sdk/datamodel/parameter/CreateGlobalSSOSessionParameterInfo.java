package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a global SSO session: the token of the external SSO, and the caller's session, or in
 * JWT mode the token.
 */
public class CreateGlobalSSOSessionParameterInfo {

    private String session;
    private String jwt;
    private String sso_token;
    private String service_id;
    private String origination_page;
    private String ip;

    public CreateGlobalSSOSessionParameterInfo(String sessionOrJwt, String sso_token, String service_id, String origination_page, String ip, boolean isJwt) {
        if (isJwt) {
            this.jwt = sessionOrJwt;
        } else {
            this.session = sessionOrJwt;
        }
        this.sso_token = sso_token;
        this.service_id = service_id;
        this.origination_page = origination_page;
        this.ip = ip;
    }
}
