/*
 * Runs after the backend answers the login made with the Google ID token. On success it stores the
 * user and session identifiers on the user model and asks the connector for a service ticket. On
 * cancel or failure it first revokes Google access and then reports to the caller. All shared
 * state is read from the provider fields that signIn set.
 */
package com.prirovan.connector.sdk.model.signin;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorOAuthLoginResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

/**
 * Callback for the OAuth login request. When request was successful create the service ticket.
 */
class OAuthLoginCallback implements WebServiceCallback<C1ConnectorOAuthLoginResponse> {

    final C1ConnectorGoogleProvider provider;
    final String idToken;

    OAuthLoginCallback(C1ConnectorGoogleProvider provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }

    @Override
    public void onSuccess(ApiResponseStatus responseStatus, C1ConnectorOAuthLoginResponse response) {
        String userId = response.getUser().getId();
        provider.modelContext.getUserModel().setUserId(response.getUser().getId());
        provider.modelContext.getUserModel().setSessionId(response.getSession().getId());

        try {
            // The OAuth response is passed along so the final result can report its session
            // identifier.
            provider.connector.createServiceTicket(provider.serviceId,
                    new ServiceTicketCallback(this, response));
        } catch (PreferencesException e) {
            e.printStackTrace();

            provider.signInCallback.onFailure(e);
        }
    }

    @Override
    public void onCancel() {
        // The ignoring signOutCallback is used, so only signInCallback tells the caller the
        // outcome.
        provider.signOut(provider.signOutCallback);

        provider.signInCallback.onCancel();
    }

    @Override
    public void onFailure(Exception e) {
        provider.signOut(provider.signOutCallback);

        provider.signInCallback.onFailure(e);
    }
}
