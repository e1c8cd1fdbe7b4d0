package com.prirovan.connector.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.remoting.WebServiceException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.C1Server;
import stubserver.StubServers;

/**
 * What the connector tests share: the stand-in servers, connectors of a fresh app start, and
 * waiting for callbacks (they arrive on the main looper).
 */
final class ConnectorTests {

    static final String CLIENT_KEY = "dailynews-android";
    static final String CLIENT_SECRET = "local-c1-secret";
    static final String SERVICE_ID = "tsp";

    private ConnectorTests() {
    }

    static StubServers servers() {
        try {
            return StubServers.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The settings the app makes in C1.init, with the stand-in's URLs. */
    static C1ConnectorSettings settings() {
        StubServers servers = servers();
        C1ConnectorSettings settings = new C1ConnectorSettings();
        settings.setApiBaseUrl(servers.url(C1Server.API_HOST));
        settings.setCipBaseUrl(servers.url(C1Server.CIP_HOST));
        settings.setStoreId("TSP");
        settings.setOrigin("app");
        settings.setAppId("dailynews-test");
        settings.setClientKey(CLIENT_KEY);
        settings.setClientSecret(CLIENT_SECRET);
        settings.setEnableNetworkSecurityHeader(true);
        return settings;
    }

    /** A connector as after an app start: the web service of an earlier test is dropped. */
    static C1Connector connector(C1ConnectorSettings settings) {
        try {
            Field instance = WebService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return new C1Connector(RuntimeEnvironment.getApplication(), settings);
    }

    /** A connector whose device is registered for the service. */
    static C1Connector registered() {
        C1Connector connector = connector(settings());
        Result<C1ConnectorTrackingIdResponse> registration = new Result<>();
        connector.registerDeviceForService(SERVICE_ID, registration);
        registration.ok();
        return connector;
    }

    static String newLogin() {
        return "leser-" + UUID.randomUUID() + "@example.org";
    }

    /** A name and password login through the web service; returns the global session id. */
    static String login(String login, String password) {
        Result<C1ConnectorSessionResponse> session = new Result<>();
        WebService.getInstance().createGlobalSession(login, password, CLIENT_KEY, "dailynews-test", "app", null, false, session);
        return session.ok().getSession().getId();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The outcome of one call. */
    static final class Result<T> implements WebServiceCallback<T> {
        volatile boolean done;
        ApiResponseStatus status;
        T data;
        Exception error;
        boolean cancelled;

        @Override
        public void onSuccess(ApiResponseStatus status, T data) {
            this.status = status;
            this.data = data;
            done = true;
        }

        @Override
        public void onCancel() {
            cancelled = true;
            done = true;
        }

        @Override
        public void onFailure(Exception error) {
            this.error = error;
            done = true;
        }

        Result<T> await() {
            waitFor(() -> done);
            return this;
        }

        /** The data of a successful call. */
        T ok() {
            await();
            if (error != null) {
                throw new AssertionError("call failed: " + error, error);
            }
            assertEquals(ApiResponseStatus.OK, status);
            return data;
        }

        /** The HTTP status of a failed call. */
        int httpError() {
            await();
            assertTrue("expected an HTTP error, got " + status + " / " + error, error instanceof WebServiceException);
            return ((WebServiceException) error).status;
        }
    }
}
