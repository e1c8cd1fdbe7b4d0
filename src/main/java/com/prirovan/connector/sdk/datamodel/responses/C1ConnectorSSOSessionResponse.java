package com.prirovan.connector.sdk.datamodel.responses;

/**
 * An SSO session: {"session_id", "service"}; for a service SSO session "service" holds
 * the service session id.
 */
public class C1ConnectorSSOSessionResponse {

    private String session_id;
    private String service;

    public String getSession_id() {
        return session_id;
    }

    public String getService() {
        return service;
    }
}
