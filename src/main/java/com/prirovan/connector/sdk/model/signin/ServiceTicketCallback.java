/*
 * Runs once a service ticket is issued and asks the connector to create a service session for the
 * provider's serviceId, handing that result to SignInSessionCallback. The ticket response itself
 * is not read here. Cancel, failure and a PreferencesException thrown by the session request all
 * go straight to the caller's sign-in callback.
 */
package com.prirovan.connector.sdk.model.signin;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorOAuthLoginResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

/**
 * Callback for the service ticket request. When request was successful start the new
 * service session.
 */
class ServiceTicketCallback implements WebServiceCallback<C1ConnectorGetServiceTicketResponse> {

    /**
     * Gives access to the provider and to the Google ID token.
     */
    final OAuthLoginCallback parentCallback;
    /**
     * Kept only so the final result can include the OAuth session identifier.
     */
    final C1ConnectorOAuthLoginResponse oAuthResponse;

    ServiceTicketCallback(OAuthLoginCallback parentCallback,
                          C1ConnectorOAuthLoginResponse oAuthResponse) {
        this.parentCallback = parentCallback;
        this.oAuthResponse = oAuthResponse;
    }

    @Override
    public void onSuccess(
            ApiResponseStatus responseStatus,
            C1ConnectorGetServiceTicketResponse serviceTicketResponse) {
        try {
            parentCallback.provider.connector.createServiceSession(parentCallback.provider.serviceId,
                    new SignInSessionCallback(this));
        } catch (PreferencesException e) {
            e.printStackTrace();

            parentCallback.provider.signInCallback.onFailure(e);
        }
    }

    @Override
    public void onCancel() {
        parentCallback.provider.signInCallback.onCancel();
    }

    @Override
    public void onFailure(Exception e) {
        parentCallback.provider.signInCallback.onFailure(e);
    }
}
