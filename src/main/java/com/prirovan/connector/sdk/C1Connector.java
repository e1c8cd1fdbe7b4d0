package com.prirovan.connector.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.controller.InitInAppPurchasesListener;
import com.prirovan.connector.sdk.controller.PurchaseController;
import com.prirovan.connector.sdk.controller.PurchaseHandler;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.logging.C1ConnectorSettingsReference;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.model.signin.C1ConnectorGoogleProvider;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProviderImpl;
import com.prirovan.connector.sdk.remoting.CommonAsyncTaskFactory;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.util.DeviceDataUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connector: tracking, sign-in, entitlements and in-app purchases of one app towards the C1
 * services. It sets up logging, the user model, the time provider, the WebService and the Google
 * provider from the settings; the purchase controller comes with initializeInAppPurchases.
 */
public class C1Connector {

    private final Context context;
    private final C1ConnectorSettings settings;
    private final ModelContext modelContext;
    private final WebService webService;
    private final C1ConnectorGoogleProvider googleProvider;

    private PurchaseController purchaseController;
    /** The service the purchases are registered and assigned for. */
    private String purchaseServiceId;

    public C1Connector(Context context, C1ConnectorSettings settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.settings = settings;

        settings.setContext(this.context);
        C1ConnectorSettingsReference.setC1ConnectorSettings(settings);
        C1Logger.init(this.context, settings.getC1LogSettings());

        modelContext = new ModelContext(this.context);
        C1ConnectorTimeProviderImpl timeProvider = new C1ConnectorTimeProviderImpl(this.context);
        if (!settings.isNtpTimeSyncEnabled()) {
            timeProvider.setShouldSyncTime(false);
        }
        // the first connector of the process fixes the web service (base URLs, user model)
        webService = WebService.init(this.context, settings, modelContext, timeProvider, new CommonAsyncTaskFactory());
        googleProvider = new C1ConnectorGoogleProvider(this.context, this, webService, modelContext);
        C1Logger.info("C1Connector created for " + settings.getApiBaseUrl());
    }

    //region setup and lifecycle
    public void enableNetworkSecurityHeader(boolean enabled) {
        settings.setEnableNetworkSecurityHeader(enabled);
    }

    public UserModel getUserModel() {
        return modelContext.getUserModel();
    }

    public C1ConnectorGoogleProvider getC1ConnectorGoogleProvider() {
        return googleProvider;
    }

    /** null before initializeInAppPurchases. */
    public PurchaseController getPurchaseController() {
        return purchaseController;
    }

    public void onPause() {
        if (purchaseController != null) {
            purchaseController.onPause();
        }
    }

    public void onResume() {
        if (purchaseController != null) {
            purchaseController.onResume();
        }
    }

    public void onDestroy() {
        if (purchaseController != null) {
            purchaseController.onDestroy();
        }
    }

    /** @deprecated purchase results no longer come through the activity. */
    @Deprecated
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return purchaseController != null && purchaseController.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region ids
    public String getTrackingId() {
        return getUserModel().getTrackingId();
    }

    public String getUserId() {
        return getUserModel().getUserId();
    }

    public String getJSONWebToken() {
        return getUserModel().getJwt();
    }

    public String getGlobalSessionToken() {
        return getUserModel().getSessionId();
    }

    public void setSessionServiceId(String sessionServiceId) {
        modelContext.setSessionServiceId(sessionServiceId);
    }
    //endregion

    //region tracking and entitlements
    /**
     * Registers this device for the service and stores the tracking id it gets; with a tracking
     * id stored, answers with it at once.
     */
    public void registerDeviceForService(String serviceId, WebServiceCallback<C1ConnectorTrackingIdResponse> callback) {
        webService.registerDeviceForService(
                DeviceDataUtil.getDeviceParameterInfo(context, settings, getUserModel(), getTrackingId(), serviceId), callback);
    }

    /**
     * Sends one tracking event made of the given fields; the answer tells whether the tracked
     * content is open to this tracking id (or to the user of the event's session).
     */
    public void trackEvent(String serviceId, TrackEntity.Event[] events, WebServiceCallback<C1ConnectorFlushEventsResponse> callback) {
        String trackingId = getTrackingId();
        if (TextUtils.isEmpty(trackingId)) {
            callback.onFailure(new PreferencesException("No tracking id: the device is not registered"));
            return;
        }
        JSONObject event = new JSONObject();
        try {
            for (TrackEntity.Event field : events) {
                event.put(field.getKey(), field.getValue() != null ? field.getValue() : "");
            }
        } catch (JSONException e) {
            callback.onFailure(e);
            return;
        }
        webService.trackEvents(trackingId, serviceId, new JSONArray().put(event), callback);
    }

    public void getEntitlementsForUser(WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        webService.getEntitlements(userSession(), callback);
    }

    public void getEntitlementsForTrackingId(WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        webService.getEntitlementsByTrackingId(getTrackingId(), callback);
    }
    //endregion

    //region sessions
    /** Validates the stored service session (see setSessionServiceId) for the service. */
    public void validateServiceSession(String serviceId, WebServiceCallback<C1ConnectorSessionResponse> callback) {
        webService.validateServiceSession(getUserModel().getSessionServiceId(), serviceId, callback);
    }

    /**
     * Gets a service ticket for the service within the stored global session.
     *
     * @throws PreferencesException when no global session is stored
     */
    public void createServiceTicket(String serviceId, WebServiceCallback<C1ConnectorGetServiceTicketResponse> callback) throws PreferencesException {
        if (TextUtils.isEmpty(getGlobalSessionToken())) {
            throw new PreferencesException("No global session for a service ticket");
        }
        webService.createServiceTicket(serviceId, settings.getClientKey(), settings.getAppId(), settings.getOrigin(), settings.getIp(), callback);
    }

    /**
     * Opens a service session with the stored service ticket.
     *
     * @throws PreferencesException when no service ticket is stored
     */
    public void createServiceSession(String serviceId, WebServiceCallback<C1ConnectorSessionResponse> callback) throws PreferencesException {
        if (TextUtils.isEmpty(getUserModel().getServiceTicket())) {
            throw new PreferencesException("No service ticket for a service session");
        }
        webService.createServiceSession(null, null, serviceId, settings.getAppId(), settings.getOrigin(), callback);
    }

    /**
     * Ends the stored global session; on success only the tracking id stays stored.
     *
     * @throws PreferencesException when no global session is stored
     */
    public void terminateGlobalSession(WebServiceCallback<Void> callback) throws PreferencesException {
        if (TextUtils.isEmpty(getGlobalSessionToken())) {
            throw new PreferencesException("No global session to terminate");
        }
        webService.terminateGlobalSession(getGlobalSessionToken(), callback);
    }
    //endregion

    //region purchases
    /**
     * Connects to the store's billing and then acknowledges, registers and assigns the owned
     * purchases; the listener hears when that is done.
     */
    public void initializeInAppPurchases(String serviceId, InitInAppPurchasesListener listener, PurchaseHandler purchaseHandler) {
        purchaseServiceId = serviceId;
        if (purchaseController != null) {
            purchaseController.onDestroy();
        }
        purchaseController = new PurchaseController(this, context, listener, purchaseHandler);
        purchaseController.init();
    }

    /**
     * Starts the store's purchase flow; the result reaches the PurchaseHandler.
     */
    public void makePurchase(Activity activity, String productId) {
        if (purchaseController == null) {
            C1Logger.error("makePurchase before initializeInAppPurchases");
            return;
        }
        String payload = !TextUtils.isEmpty(getUserId()) ? getUserId() : getTrackingId();
        purchaseController.makePurchase(activity, productId, payload);
    }

    /**
     * Registers a store purchase for the stored user (or else the tracking id). The receipt's
     * order id and purchase token identify it; receipt, signature and payload are not sent.
     *
     * @param trackingId not used: the stored tracking id is sent with every request
     * @throws PreferencesException when neither a user id nor a tracking id is stored
     */
    public void registerPurchase(String trackingId, String originalJson, String signature, String sku, String devPayload, WebServiceCallback<C1ConnectorPurchaseResponse> callback) throws PreferencesException {
        if (TextUtils.isEmpty(getUserId()) && TextUtils.isEmpty(getTrackingId())) {
            throw new PreferencesException("No user id or tracking id to register the purchase for");
        }
        String orderId = null;
        String purchaseToken = null;
        try {
            Purchase receipt = new Purchase(originalJson, signature);
            orderId = receipt.getOrderId();
            purchaseToken = receipt.getPurchaseToken();
        } catch (JSONException | NullPointerException e) {
            C1Logger.warn("registerPurchase: unreadable receipt " + originalJson);
        }
        webService.registerPurchase(userSession(), getUserId(), purchaseServiceId, orderId, sku, null, null, purchaseToken, settings.getOrigin(), callback);
    }

    /**
     * Assigns the registered purchase with the purchase token to the stored user.
     *
     * @param trackingId not used: the stored tracking id is sent with every request
     * @throws PreferencesException when neither a user id nor a JSON web token is stored
     */
    public void assignPurchasesToUser(String trackingId, CharSequence purchaseToken, WebServiceCallback<C1ConnectorPurchaseResponse> callback) throws PreferencesException {
        if (TextUtils.isEmpty(getUserId()) && TextUtils.isEmpty(getJSONWebToken())) {
            throw new PreferencesException("No user to assign the purchase to");
        }
        webService.assignPurchasesToUser(userSession(), getUserId(), purchaseServiceId, null, purchaseToken, callback);
    }
    //endregion

    /** The session user calls run in: the service session, else the global session. */
    private String userSession() {
        String serviceSession = getUserModel().getSessionServiceId();
        return !TextUtils.isEmpty(serviceSession) ? serviceSession : getGlobalSessionToken();
    }
}
