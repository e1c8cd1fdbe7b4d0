package com.prirovan.connector.sdk;

import static com.prirovan.connector.sdk.ConnectorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGoogleSignInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.model.signin.C1ConnectorGoogleProvider;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Google sign-in through the sign-in stand-in to a service session, and sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleSignInTest {

    @Test
    public void aGoogleAccountSignsInToAServiceSessionAndSignOutEndsIt() {
        String idToken = "id-token-" + UUID.randomUUID();
        GoogleSignIn.forTestSetDeviceAccount("lea@gmail.example", idToken);
        C1Connector connector = registered();
        String trackingId = connector.getTrackingId();
        C1ConnectorGoogleProvider google = connector.getC1ConnectorGoogleProvider();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Result<C1ConnectorGoogleSignInResponse> signIn = new Result<>();
        google.signIn(activity, SERVICE_ID, "client.apps.example", signIn);
        assertEquals(C1ConnectorGoogleProvider.REQUEST_CODE_SIGN_IN,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(google.onActivityResult(C1ConnectorGoogleProvider.REQUEST_CODE_SIGN_IN, Activity.RESULT_OK, new Intent()));
        C1ConnectorGoogleSignInResponse response = signIn.ok();
        assertEquals(connector.getGlobalSessionToken(), response.getSessionId());
        assertEquals(response.getSessionServiceId(), connector.getUserModel().getSessionServiceId());

        // what the app's SSO check does next
        connector.setSessionServiceId(response.getSessionServiceId());
        Result<C1ConnectorSessionResponse> valid = new Result<>();
        connector.validateServiceSession(SERVICE_ID, valid);
        assertEquals(connector.getUserId(), valid.ok().getSession().getUser().getId());

        Result<Void> signOut = new Result<>();
        google.signOut(signOut);
        signOut.ok();
        assertNull(connector.getGlobalSessionToken());
        assertNull(connector.getUserModel().getGoogleClientId());
        assertEquals(trackingId, connector.getTrackingId());
    }

    @Test
    public void withoutAGoogleAccountTheSignInFailsAndNoSessionIsStored() {
        GoogleSignIn.forTestSetDeviceAccount(null, null);
        C1Connector connector = registered();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Result<C1ConnectorGoogleSignInResponse> signIn = new Result<>();
        connector.getC1ConnectorGoogleProvider().signIn(activity, SERVICE_ID, "client.apps.example", signIn);
        connector.getC1ConnectorGoogleProvider().onActivityResult(C1ConnectorGoogleProvider.REQUEST_CODE_SIGN_IN, Activity.RESULT_CANCELED, null);
        signIn.await();
        assertTrue(signIn.error instanceof ApiException);
        assertNull(connector.getGlobalSessionToken());
    }
}
