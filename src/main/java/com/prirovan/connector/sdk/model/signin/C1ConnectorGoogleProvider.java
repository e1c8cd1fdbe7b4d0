package com.prirovan.connector.sdk.model.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGoogleSignInResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class C1ConnectorGoogleProvider {

    /**
     * Request code passed to startActivityForResult in signIn; onActivityResult only handles
     * results carrying this code.
     */
    public static final int REQUEST_CODE_SIGN_IN = 1017;

    private Context context;

    private WebService webService;
    private GoogleSignInClient signInClient;

    ModelContext modelContext;
    C1Connector connector;
    WebServiceCallback<C1ConnectorGoogleSignInResponse> signInCallback;
    /**
     * Set only by signIn. The login callback chain reads it, so it must be assigned before the
     * sign-in activity returns.
     */
    String serviceId;

    // Ignores the result of sign outs triggered by failed or cancelled logins.
    WebServiceCallback<Void> signOutCallback = new WebServiceCallback<Void>() {
        @Override
        public void onSuccess(ApiResponseStatus status, Void result) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFailure(Exception e) {
        }
    };

    public C1ConnectorGoogleProvider(Context applicationContext, C1Connector connector,
                WebService webService, ModelContext modelContext) {
        this.context = applicationContext;
        this.connector = connector;
        this.webService = webService;
        this.modelContext = modelContext;

        String serviceId = modelContext.getUserModel().getServiceId();
        String googleClientId = modelContext.getUserModel().getGoogleClientId();

        // Both ids are stored in the user model by signIn and deleted by signOut. This silent
        // sign-in is therefore attempted only after an earlier signIn that was not signed out.
        if (!TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(googleClientId)) {
            createSignInClient(applicationContext, googleClientId);

            // The returned task is not observed, so a failed silent sign-in has no effect here.
            signInClient.silentSignIn();
        }
    }

    /**
     * Creates a sign in button instance, which starts the Google account login process when
     * clicked.
     *
     * To sign in with Google the {@link #signIn(Activity, String, String, WebServiceCallback)}
     * method must be called in response to the click and a future call to
     * {@link #onActivityResult(int, int, Intent)} (e. g. in {@link Activity#onActivityResult(int,
     * int, Intent)}).
     *
     * @return Sign in button instance, which triggers a Google account sign in process.
     */
    public SignInButton createSignInButton() {
        return new SignInButton(context);
    }

    /**
     * Returns the identifier token of the signed in Google account on the device.
     *
     * @return Identifier token of signed in Google account or null, if no Google account is
     *         currently signed in.
     */
    public String getIdentifierToken() {
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (lastSignedInAccount == null) {
            return null;
        }

        return lastSignedInAccount.getIdToken();
    }

    /**
     * Returns the user identifier of the user if signed in with {@link
     * #signIn(Activity, String, String, WebServiceCallback)}.
     *
     * @return The user identifier, or null, if the user is not signed in.
     */
    @Nullable
    public String getUserId() {
        return modelContext.getUserModel().getUserId();
    }

    /**
     * Handles the Activity result callbacks for the sign in process started by {@link
     * #signIn(Activity, String, String, WebServiceCallback)}. This method must be called in user
     * activity where the sign in process was triggered to make it possible to handle the Activity
     * result of the sign in process.
     *
     * @param requestCode Request code of the Google sign in Activity.
     * @param resultCode Result code of the Google sign in Activity.
     * @param data The resulting data of the Google sign in Activity.
     * @return True if the result is related to the Google account sign in process and could be
     *         consumed properly, false otherwise.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to the host activity. Returning false lets the caller handle
        // them.
        if (requestCode != REQUEST_CODE_SIGN_IN) {
            return false;
        }

        try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount signInAccount = task.getResult(ApiException.class);

                String googleIdToken = signInAccount.getIdToken();
                // The token is also kept in the callback so it can be returned in the final
                // sign-in response.
                webService.oAuthLogin(serviceId, googleIdToken,
                        new OAuthLoginCallback(this, googleIdToken));

            } catch (ApiException e) {
                e.printStackTrace();

                // Covers a cancelled or failed Google sign-in. The backend login is never started
                // in that case.
                signInCallback.onFailure(e);
            }
        } catch (Exception e) {
            signInCallback.onFailure(e);
        }

        // Returns true even on failure, because the result was consumed and the failure was
        // already reported to signInCallback.
        return true;
    }

    /**
     * Starts a sign-in process with Google and logs in the selected Google account towards the
     * service configured for the given service identifier. This will load all necessary
     * user data used by the Connector SDK and it will be available on the user model
     * context.
     *
     * @param activity Activity context from which the sign in can be started.
     * @param serviceId Service identifier of the service to log in the users Google
     *                  account towards.
     * @param googleClientId Web client identifier for the Google account login on the device.
     * @param callback Callback called with the result of the operation.
     */
    public void signIn(Activity activity,
                       String serviceId,
                       String googleClientId,
                       WebServiceCallback<C1ConnectorGoogleSignInResponse> callback) {
        // Both fields must be set before the activity starts, because onActivityResult and the
        // callback chain read them.
        this.serviceId = serviceId;
        this.signInCallback = callback;

        // Stored so that a later provider instance can attempt a silent sign-in, and so that
        // signOut knows what to delete.
        modelContext.getUserModel().setServiceId(serviceId);
        modelContext.getUserModel().setGoogleClientId(googleClientId);

        // This does nothing if a client already exists. A different googleClientId on a later call
        // is then not applied to this instance.
        createSignInClient(context, googleClientId);

        Intent signInIntent = signInClient.getSignInIntent();

        activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    /**
     * Logs out of the session initiated by the sign in process and revokes the access of the
     * Google account.
     *
     * @param callback Callback to be called with the result of the sign out operation.
     */
    public void signOut(WebServiceCallback<Void> callback) {
        GoogleSignInClient signOutClient = signInClient;

        // Without a client from the constructor or signIn, revoking uses a client with default
        // options.
        if (signOutClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .build();

            signOutClient = GoogleSignIn.getClient(context, gso);
        }

        signOutClient.revokeAccess()
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    try {
                        Void result = task.getResult(ApiException.class);

                        // The stored ids are removed only after revoking succeeded. A failed
                        // revoke keeps them, so the next provider still attempts a silent sign-in.
                        modelContext.getUserModel().delete("service_id");
                        modelContext.getUserModel().delete("google_client_id");

                        // The caller's callback is passed on and receives the result of ending the
                        // global session.
                        connector.terminateGlobalSession(callback);

                    } catch (ApiException e) {
                        e.printStackTrace();

                        callback.onFailure(e);

                    } catch (PreferencesException e) {
                        e.printStackTrace();

                        callback.onFailure(e);
                    }
                }
            });
    }

    /**
     * Creates the client at most once per instance. Later calls keep the first client id.
     */
    private void createSignInClient(Context context, String googleClientId) {
        if (signInClient != null) {
            return;
        }

        // The ID token request is what makes getIdToken return a token that can be sent to
        // oAuthLogin.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(googleClientId)
                .requestEmail()
                .build();

        signInClient = GoogleSignIn.getClient(context, gso);
    }
}
