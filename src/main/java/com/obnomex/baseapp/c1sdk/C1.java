/*
 * Wraps the connector SDK in a process-wide singleton that handles setup, in-app purchases, Google
 * sign-in and page-view tracking. `init` builds the connector settings and stores them in an
 * `AppEntity`. `c1ConnectorInit` then creates the connector from those settings and registers the
 * device for the service. Once registration succeeds, it starts in-app purchase setup, and the
 * purchase listener's success callback sets the `initialized` flag. Callers must run `init` before
 * `get`, and `c1ConnectorInit` before any method that uses the connector. `trackEvent` polls the
 * flag on a background thread before it sends its event.
 */
package com.obnomex.baseapp.c1sdk;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.controller.InitInAppPurchasesListener2;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGoogleSignInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitializeInAppPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.entity.TrackEntity.Event;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.baseapp.cmp.ConsentManager;
import com.obnomex.baseapp.logic.SSOManager;
import com.obnomex.p4p.App;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class C1 {


    /**
     * The store id and origin are copied into the settings in `init`; `SERVICE_ID` is used for
     * device registration, purchase setup and tracking calls.
     */
    public static final String STORE_ID = "TSP";
    public static final String ORIGIN = "app";
    public static final String SERVICE_ID = "tsp";

    /**
     * Set only by `init`, so `get` returns null until `init` has run.
     */
    private static C1 instance = null;

    /**
     * Tracking channel
     */
    public static String TRACKING_CHANNEL = "epaper-tsp";

    /**
     * Sent as the `SERVICE_ID` tracking parameter by both `getTrackingParams` variants.
     */
    public static final String TRACKING_SERVICE_ID = "tsp";

    /**
     * Constants for Tracking
     */
    public static final String TRACKING_ACTION_PAGE_VIEW = "pageview";
    public static final String TRACKING_ORIGIN = "app";
    /**
     * Document type values a caller can pass as `docType` to `trackEvent` or `getTrackingParams`.
     */
    public static final String TRACKING_DOC_TYPE_E_PAPER = "epaper";
    public static final String TRACKING_DOC_TYPE_E_PAPER_OVERVIEW = "epaper-overview";

    /**
     * Null until `c1ConnectorInit` constructs it; the lifecycle, purchase and sign-in methods
     * check for null before using it.
     */
    private C1Connector connector;
    // C1Connector stuff
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Created in the constructor, so it is never null; it carries the settings from `init` to
     * `c1ConnectorInit`.
     */
    private AppEntity appEntity;
    /**
     * Passed to `initializeInAppPurchases`. Only the success callback changes state, so after a
     * failure `isInitialized` stays false and `trackEvent` waits its full timeout.
     */
    private final InitInAppPurchasesListener2 purchasesListener = new InitInAppPurchasesListener2() {


        // Purchases successfully initialized.
        @Override
        public void onPurchasesInitialized(C1ConnectorInitializeInAppPurchasesResponse purchasesInitializationInfo) {
            // This is written from the SDK callback and read from the tracking thread, which is
            // why the flag is an `AtomicBoolean`.
            initialized.set(true);
        }

        // Error during initialization.
        @Override
        public void onFailure(Exception e) {
        }

        // The background purchase service is connected.
        @Override
        public void onPurchaseServiceConnected() {
        }


    };
    /**
     * Static, so it keeps its value when `init` replaces the instance; it holds an empty string
     * until the first `makePurchase`.
     */
    private static String lastBoughtProductId = "";

    /**
     * Private constructor; instances come only from `init`.
     */
    private C1() {
        appEntity = new AppEntity();
    }

    public static C1 get() {
        return instance;
    }

    public static String getLastBoughtProductId() {
        return lastBoughtProductId;
    }

    /**
     * Each call replaces the singleton, which discards any earlier connector and flag. If building
     * the settings throws, the error is swallowed and the new instance keeps no settings.
     */
    public static void init(App app, String api_url, String cip_url, String key, String secret) {
        instance = new C1();
        try {

            C1ConnectorSettings connectorSettings = new C1ConnectorSettings();
            connectorSettings.setApiBaseUrl(api_url);
            connectorSettings.setCipBaseUrl(cip_url);
            connectorSettings.setStoreId(STORE_ID);
            connectorSettings.setOrigin(ORIGIN);
            connectorSettings.setClientKey(key);
            connectorSettings.setClientSecret(secret);
            connectorSettings.setAppId("YOUR_APP_ID");
            // secure the c1 connector
            connectorSettings.setEnableNetworkSecurityHeader(true);

            // The settings reach the connector only through this entity when `c1ConnectorInit`
            // runs.
            instance.getAppEntity().setPreconditionModel(connectorSettings);

        } catch (Throwable ignore) {
        }
    }

    /**
     * Assigns the purchases to a user.
     *
     * @param userId id of the user
     */
    public void assignPurchaseToUser(String userId) {
        // Does nothing until `c1ConnectorInit` has created the connector.
        if (this.connector == null) return;
        try {
            // The user id is set on the local user model before the request, so it changes even if
            // the remote assignment later fails.
            this.connector.getUserModel().setUserId(userId);
            // The outcome of the request is not passed back to the caller.
            this.connector.getPurchaseController().assignPurchasesToUser(userId, new WebServiceCallback() {

                @Override
                public void onCancel() {

                }

                @Override
                public void onFailure(Exception error) {

                }

                @Override
                public void onSuccess(ApiResponseStatus status, Object response) {
                    C1ConnectorAssignPurchasesResponse assignPurchasesResponse = (C1ConnectorAssignPurchasesResponse) response;
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Purchase setup is chained inside the registration success callback, so it starts only after
     * the device is registered.
     */
    public void c1ConnectorInit(Context c) {

        try {

            // Clears the flag so `isInitialized` reports false until this run's purchase setup
            // completes, even if an earlier run had succeeded.
            this.initialized.set(false);

            try {
                this.connector = new C1Connector(c.getApplicationContext(), this.appEntity.getC1ConnectorSettings());

                // Forces the header flag on in the stored settings, so `isNetworkSecurityEnabled`
                // returns true on the next line.
                this.appEntity.getC1ConnectorSettings().setEnableNetworkSecurityHeader(true);
                this.connector.enableNetworkSecurityHeader(appEntity.isNetworkSecurityEnabled());

            } catch (Exception ignore) {
            }


            // Registration is asynchronous; this method returns before the callback runs.
            this.connector.registerDeviceForService(SERVICE_ID, new WebServiceCallback() {

                @Override
                public void onCancel() {

                }

                @Override
                public void onFailure(Exception error) {
                }

                @Override
                public void onSuccess(ApiResponseStatus status, Object response) {

                    C1ConnectorTrackingIdResponse trackingIdResponse = (C1ConnectorTrackingIdResponse) response;
                    // Uses the purchase handler from `SSOManager`. Any exception is swallowed,
                    // which leaves `initialized` false.
                    try {
                        // Initialize in-app purchases once the device is registered.
                        C1.this.connector.initializeInAppPurchases(SERVICE_ID, C1.this.purchasesListener, SSOManager.INSTANCE.getPurchaseHandler());
                    } catch (Exception ignore) {
                    }
                }
            });

        } catch (
                Exception ignore) {
        }

    }

    /**
     * Forwards the destroy event to the connector, and is a no-op when no connector exists.
     */
    public void c1ConnectorOnDestroy() {
        if (connector == null) {
            return;
        }
        connector.onDestroy();
    }

    /**
     * Forwards the activity pause to the connector; exceptions from the connector are discarded.
     */
    public void c1ConnectorOnPause() {

        if (connector == null) {
            return;
        }

        try {
            connector.onPause();
        } catch (Exception ignore) {
        }

    }

    /**
     * Forwards the activity resume to the connector; exceptions from the connector are discarded.
     */
    public void c1ConnectorOnResume() {

        if (connector == null) {
            return;
        }

        try {
            connector.onResume();
        } catch (Exception ignore) {
        }

    }

    /**
     * Returns null before `c1ConnectorInit` has created the connector.
     */
    public C1Connector connector() {
        return connector;
    }

    public AppEntity getAppEntity() {
        return appEntity;
    }

    /**
     * Returns the TrackingId from the C1Connector
     *
     * @return the tracking id, or an empty string if none is available
     */
    public String getTrackingId() {
        // Starts from an empty string, so callers never get null. A missing connector or any
        // thrown error also yields "".
        String trackingId = "";
        try {
            final String tmpTrackingId = connector.getTrackingId();
            if (tmpTrackingId != null) {
                trackingId = tmpTrackingId;
            }
        } catch (Throwable ex) {

        }
        return trackingId;
    }

    /**
     * Generates the tracking parameter for a tracking call.
     *
     * @param docType type of the *.pdf document
     * @return the tracking parameters
     */
    public Event[] getTrackingParams(String docType) {
        // Builds nine events in a fixed order, with URL, referrer, CMS id and content id left
        // empty. For example, `getTrackingParams("epaper")` ends with `DOC_TYPE` set to "epaper".
        ArrayList<Event> params = new ArrayList<>();

        params.add(Event.URL.initValue(""));
        params.add(Event.REFERRER.initValue(""));
        params.add(Event.CMS_ID.initValue(""));
        params.add(Event.CONTENT_ID.initValue(""));
        params.add(Event.SERVICE_ID.initValue(TRACKING_SERVICE_ID));
        params.add(Event.ORIGIN.initValue(TRACKING_ORIGIN));
        params.add(Event.ACTION.initValue(TRACKING_ACTION_PAGE_VIEW));
        params.add(Event.CHANNEL.initValue(TRACKING_CHANNEL));
        params.add(Event.DOC_TYPE.initValue(docType));

        return params.toArray(new Event[params.size()]);
    }

    /**
     * Initialize C1 in app purchases.
     */
    public void initPurchases() {
        // Checks both the connector and its purchase controller before calling `initPurchases`.
        if (connector != null && connector.getPurchaseController() != null) {
            try {
                connector.getPurchaseController().initPurchases();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Determines the readiness of the C1 Connector.
     *
     * @return true once the in-app purchases are initialized
     */
    public boolean isInitialized() {
        // True only after the purchase listener's success callback from the latest
        // `c1ConnectorInit`.
        return initialized.get();
    }

    /**
     * Creates a purchase.
     *
     * @param activity  the calling activity
     * @param productId id of the product to buy
     */
    public void makePurchase(Activity activity, String productId) {
        // The id is recorded once `makePurchase` returns, whether or not the purchase later
        // completes. If the call throws, the id is not recorded.
        connector().makePurchase(activity, productId);
        lastBoughtProductId = productId;
    }

    public void signInWithGoogle(Activity activity, final String userName, final String userToken, final WebServiceCallback<C1ConnectorGoogleSignInResponse> callback) {
        // Returns silently on any null argument, in which case the callback is never invoked. The
        // same happens when there is no connector or when `signIn` throws.
        if (activity == null || userName == null || userToken == null || callback == null)
            return;
        if (connector() == null) return;

        try {
            connector().getC1ConnectorGoogleProvider().signIn(activity,
                    userName, userToken, callback);
        } catch (Exception ignore) {
        }
    }

    /**
     * Tracks a page view event for the given document type on a background thread.
     *
     * @param docType type of the *.pdf document
     */
    public void trackEvent(String docType) {

        //prüfen ob C1 active ist
        if (!ConsentManager.get().isLibraryActive(ConsentManager.LIB_TYPE.C1)) {
            // The consent check runs first, so no thread is started when the library is inactive.
            return;
        }
        try {

            // A separate thread is used because the wait below sleeps for up to several seconds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    try {
                        // wait up to 10 seconds for the connector to be initialized
                        while (!initialized.get() && count < 20) {
                            count++;
                            SystemClock.sleep(500);
                        }

                        // Uses the one-argument `getTrackingParams`, so no session id is sent.
                        connector().trackEvent(SERVICE_ID, getTrackingParams(docType), new WebServiceCallback() {

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onFailure(Exception error) {

                            }

                            @Override
                            public void onSuccess(ApiResponseStatus status, Object response) {
                                C1ConnectorFlushEventsResponse flushEventsResponse = (C1ConnectorFlushEventsResponse) response;
                            }
                        });
                    } catch (Exception ignore) {
                    }
                }
            }).start();

        } catch (Exception ignore) {
        }
    }

    /**
     * @param docType      type of the *.pdf document
     * @param c1SessionId  session id
     * @return the tracking parameters
     */
    public Event[] getTrackingParams(String docType, String c1SessionId) {
        // Same as the one-argument variant, but with `SESSION_ID` inserted after `CONTENT_ID`,
        // giving ten events.
        ArrayList<Event> params = new ArrayList<>();

        params.add(Event.URL.initValue(""));
        params.add(Event.REFERRER.initValue(""));
        params.add(Event.CMS_ID.initValue(""));
        params.add(Event.CONTENT_ID.initValue(""));
        params.add(Event.SESSION_ID.initValue(c1SessionId));
        params.add(Event.SERVICE_ID.initValue(TRACKING_SERVICE_ID));
        params.add(Event.ORIGIN.initValue(TRACKING_ORIGIN));
        params.add(Event.ACTION.initValue(TRACKING_ACTION_PAGE_VIEW));
        params.add(Event.CHANNEL.initValue(TRACKING_CHANNEL));
        params.add(Event.DOC_TYPE.initValue(docType));

        return params.toArray(new Event[params.size()]);
    }
}
