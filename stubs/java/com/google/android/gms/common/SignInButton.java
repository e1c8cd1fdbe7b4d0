// Stand-in for Google Play services: com.google.android.gms.common.SignInButton.
package com.google.android.gms.common;

import android.content.Context;
import android.widget.Button;

/** A plain button labelled for Google sign-in; the owner sets its click listener. */
public class SignInButton extends Button {
    public SignInButton(Context context) {
        super(context);
        setText("Mit Google anmelden");
    }
}
