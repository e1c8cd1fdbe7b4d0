// Stand-in for Google Sign-In: com.google.android.gms.auth.api.signin.GoogleSignIn (a sign-in stand-in).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Sign-in against no Google service. The device holds a Google account only when a test put one
 * in with forTestSetDeviceAccount (the app never calls it); then a sign-in, with the screen or
 * silent, yields that account with the ID token the test gave. Without one a sign-in ends
 * cancelled (ApiException 12501) and a silent sign-in ends with SIGN_IN_REQUIRED (4).
 */
public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final int SIGN_IN_REQUIRED = 4;
    static final int SIGN_IN_CANCELLED = 12501;
    private static final String TAG = "GoogleSignIn";

    private static GoogleSignInAccount sDeviceAccount;
    private static GoogleSignInAccount sLastSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastSignedIn;
    }

    /** The outcome of the account picker started with getSignInIntent(); no result data: cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        return signIn(SIGN_IN_CANCELLED, "Sign in cancelled");
    }

    static synchronized Task<GoogleSignInAccount> signIn(int failureCode, String failureMessage) {
        if (sDeviceAccount == null) {
            Log.i(TAG, "no account: " + failureCode);
            return Task.forException(new ApiException(failureCode, failureMessage));
        }
        sLastSignedIn = sDeviceAccount;
        Log.i(TAG, "signed in " + sDeviceAccount.getEmail());
        return Task.forResult(sLastSignedIn);
    }

    static synchronized void signOut() {
        sLastSignedIn = null;
    }

    /** For tests only: the Google account on the device that a sign-in picks (email null: none). */
    public static synchronized void forTestSetDeviceAccount(String email, String idToken) {
        sDeviceAccount = email == null ? null : new GoogleSignInAccount(email, idToken);
        sLastSignedIn = null;
    }
}
