// Stand-in for Google Sign-In: com.google.android.gms.auth.api.signin.GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
    }

    /** The intent of the account picker; its result goes to GoogleSignIn.getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .setPackage(context.getPackageName());
    }

    /** Signs in without a screen: only an account that a test supplied, otherwise SIGN_IN_REQUIRED. */
    public Task<GoogleSignInAccount> silentSignIn() {
        return GoogleSignIn.signIn(GoogleSignIn.SIGN_IN_REQUIRED, "Sign in required");
    }

    /** Forgets the signed-in account of this app. */
    public Task<Void> revokeAccess() {
        GoogleSignIn.signOut();
        return Task.forResult(null);
    }
}
