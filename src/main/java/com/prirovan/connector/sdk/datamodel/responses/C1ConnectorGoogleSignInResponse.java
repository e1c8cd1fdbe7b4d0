package com.prirovan.connector.sdk.datamodel.responses;

/**
 * Result of a Google sign-in: the Google ids, the global session of the login and the service
 * session created for the service.
 */
public class C1ConnectorGoogleSignInResponse {

    private String googleClientId;
    private String serviceId;
    private String idToken;
    private String sessionId;
    private String sessionServiceId;
    private C1ConnectorSessionResponse serviceSession;

    public C1ConnectorGoogleSignInResponse(String googleClientId, String serviceId, String idToken, String sessionId, String sessionServiceId, C1ConnectorSessionResponse serviceSession) {
        this.googleClientId = googleClientId;
        this.serviceId = serviceId;
        this.idToken = idToken;
        this.sessionId = sessionId;
        this.sessionServiceId = sessionServiceId;
        this.serviceSession = serviceSession;
    }

    /** The global session id. */
    public String getSessionId() {
        return sessionId;
    }

    public String getSessionServiceId() {
        return sessionServiceId;
    }
}
