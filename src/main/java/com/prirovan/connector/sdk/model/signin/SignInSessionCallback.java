/*
 * Runs once the service session exists and reports success to the caller with a
 * C1ConnectorGoogleSignInResponse. It reaches everything it needs back through the callback chain,
 * from ServiceTicketCallback to OAuthLoginCallback to the provider. Cancel and failure are
 * forwarded unchanged.
 */
package com.prirovan.connector.sdk.model.signin;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGoogleSignInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

/**
 * Callback for the service session creation. Reports the result of the sign in.
 */
class SignInSessionCallback implements WebServiceCallback<C1ConnectorSessionResponse> {

    final ServiceTicketCallback outerCallback;

    SignInSessionCallback(ServiceTicketCallback outerCallback) {
        this.outerCallback = outerCallback;
    }

    @Override
    public void onSuccess(ApiResponseStatus responseStatus, C1ConnectorSessionResponse session) {
        // Two session identifiers are reported, the first from the OAuth login and the second from
        // the new service session. The Google client id is read from the user model, where signIn
        // stored it.
        outerCallback.parentCallback.provider.signInCallback.onSuccess(
                responseStatus,
                new C1ConnectorGoogleSignInResponse(
                        outerCallback.parentCallback.provider.modelContext.getUserModel()
                                .getGoogleClientId(),
                        outerCallback.parentCallback.provider.serviceId,
                        outerCallback.parentCallback.idToken,
                        outerCallback.oAuthResponse.getSession().getId(),
                        session.getSession().getId(),
                        session));
    }

    @Override
    public void onCancel() {
        outerCallback.parentCallback.provider.signInCallback.onCancel();
    }

    @Override
    public void onFailure(Exception e) {
        outerCallback.parentCallback.provider.signInCallback.onFailure(e);
    }
}
