package com.prirovan.connector.sdk.remoting;

import android.content.Context;
import android.text.TextUtils;

import com.prirovan.connector.sdk.datamodel.ApiOffer;
import com.prirovan.connector.sdk.datamodel.parameter.AssignPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.BookmarkParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangeLoginAliasParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangeLoginParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangePasswordParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateGlobalSSOSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateGlobalSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceSSOSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceTicketParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.DeviceParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.EntitlementParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ModifyUserOptinParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.MultipleUserPropertiesParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.OAuthLoginParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.RegisterPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.RegisterUserParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetContractorsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetLoginTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetOptInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetRecommendationResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserInfoResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserMasterDataResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorMatchingUserGroupsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorOAuthLoginResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRegisterUserResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSSOSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUpdateUserAccountStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUserLoginNameResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetBookmarksResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetUserReadDocumentsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1IsBookmarkedResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1UserPropertyResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.model.entity.OptInEntity;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.model.entity.UserMasterEntity;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProvider;
import com.prirovan.connector.sdk.util.DateJsonAdapter;
import com.prirovan.connector.sdk.util.DeviceDataUtil;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

// Use retrofit to communicate with the actual webservice
public class WebService {

    /**
     * There is one instance per process. init creates it, and it keeps the context passed on the
     * first call for as long as it lives.
     */
    private static WebService instance;
    private Context context;
    private C1Service service;
    private C1CipService cipService;

    // Helper classes
    private CommonAsyncTaskFactory taskFactory;
    /**
     * These are handed, together with the context, to every task this class creates.
     */
    C1ConnectorTimeProvider timeProvider;
    C1ConnectorSettings settings;
    ModelContext modelContext;

    //region initialization
    private WebService(Context context, C1ConnectorSettings settings, ModelContext modelContext, C1ConnectorTimeProvider timeProvider, CommonAsyncTaskFactory taskFactory) {
        this.context = context;
        this.modelContext = modelContext;
        this.settings = settings;
        this.timeProvider = timeProvider;
        this.taskFactory = taskFactory;

        // Every Date field in the request and response bodies of both clients goes through
        // DateJsonAdapter.
        Moshi moshi = new Moshi.Builder()
                .add(Date.class, new DateJsonAdapter())
                .build();

        // OkHttp cache
        File directoryCache = new File(context.getCacheDir().getAbsolutePath(), "HttpCache");
        // 10 * 1024 * 1024 = 10,485,760 bytes, kept in <cacheDir>/HttpCache. OkHttp evicts older
        // entries beyond that size and stores only responses it treats as cacheable.
        Cache cache = new Cache(directoryCache, 10 * 1024 * 1024);//10 MB

        // OkHttp client
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Application interceptors run in the order they were added on the way out, and in reverse
        // on the way back. The request interceptor therefore sees each request first, and the
        // error interceptor sees each response before the response interceptor does. All three
        // receive this instance while the constructor is still running, when service and
        // cipService are still null.
        builder.addInterceptor(new ApiRequestInterceptor(this));
        builder.addInterceptor(new ApiResponseInterceptor(this));
        builder.addInterceptor(new ApiErrorInterceptor(this));
        // Each limit is 60 s and applies per phase: connect, each read and each write. A whole
        // request can therefore take longer than 60 s.
        OkHttpClient okHttpClient = builder.cache(cache).
                connectTimeout(60, TimeUnit.SECONDS).
                readTimeout(60, TimeUnit.SECONDS).
                writeTimeout(60, TimeUnit.SECONDS).
                build();

        // Setup Retrofit
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .client(okHttpClient);

        // Create connector webservice
        Retrofit retrofit = retrofitBuilder
                .baseUrl(settings.getApiBaseUrl())
                .build();
        // Both Retrofit instances come from one builder, so they share the OkHttp client, the
        // cache, the interceptors and the Moshi converter. Only the base URL differs.
        service = retrofit.create(C1Service.class);

        // Create CIP webservice
        Retrofit cipRetrofit = retrofitBuilder
                .baseUrl(settings.getCipBaseUrl())
                .build();
        // CIP calls (purchases, in-app offers, migration) go through cipService and therefore to
        // getCipBaseUrl().
        cipService = cipRetrofit.create(C1CipService.class);
    }

    public static WebService getInstance() {
        // This method is not synchronized. It throws until init has completed at least once.
        if (instance == null) {
            throw new NullPointerException("Instance is not initialized");
        }
        return instance;
    }

    /**
     * Initialize the WebService instance.
     *
     * @param context       You can't use service without context.
     */
    public static synchronized WebService init(Context context, C1ConnectorSettings settings, ModelContext modelContext, C1ConnectorTimeProvider timeProvider, CommonAsyncTaskFactory taskFactory) {

        // Only the first call builds the instance. Later calls return it and ignore all their
        // arguments, including a different context or different settings.
        if (instance == null) {
            // The constructor needs getCacheDir() on the context, and it reads settings at once
            // for both base URLs.
            if (context == null)
                throw new NullPointerException("Context can not be null");
            instance = new WebService(context, settings, modelContext, timeProvider, taskFactory);
        }
        return instance;
    }
    //endregion

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param user_id   User id.
     * @param callback  Request callback.
     */
    public void addMultipleUserProperties(String session, String user_id, MultipleUserPropertiesParameterInfo properties, final WebServiceCallback<C1UserPropertyResponse[]> callback){
        Call<C1UserPropertyResponse[]> serviceCall;
        // default is written first, but Java matches case JWT regardless of order, so every other
        // session mode takes the session-id endpoint. A null session mode throws
        // NullPointerException here. The same pattern repeats in the methods below, and each *Jwt
        // endpoint takes no session argument.
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.addMultipleUserProperties(session, user_id, properties);
                break;
            case JWT:
                serviceCall = service.addMultipleUserPropertiesJwt(user_id, properties);
                break;
        }

        // Nothing is sent before executeTask. The callback is handed straight through, so the user
        // model is not updated.
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param user_id   User id.
     * @param property  Add user property.
     * @param callback  Request callback.
     */
    public void addUserProperty(String session, String user_id, UserPropertyParameterInfo property, final WebServiceCallback<C1UserPropertyResponse> callback){
        Call<C1UserPropertyResponse> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.addUserProperty(session, user_id, property);
                break;
            case JWT:
                serviceCall = service.addUserPropertyJwt(user_id, property);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * This call add a property to tracking id.
     *
     * @param session       Session id created by another call.
     * @param tracking_id   Tracking id.
     * @param property      Add user property.
     * @param callback      Request callback.
     */
    public void addUserPropertyToTrackingId(String session, String tracking_id, UserPropertyParameterInfo property, final WebServiceCallback<Void> callback){
        // There is no JWT branch, so session and tracking_id are sent in every mode.
        // getUserPropertyForTrackingId follows the same rule.
        Call<Void> serviceCall = service.addUserPropertyToTrackingId(session, tracking_id, property);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * This call registers a an inapp purchase as reference so it can be assigned to a user.
     *
     * @param session           Session id created by another call.
     * @param user_id           User id.
     * @param service_id        Service id (belonging to the app).
     * @param offer_reference_id The reference of the product to purchase.
     * @param order_reference_number Order id that allows filtering for subscriptions associated
     *                          with a certain order number.
     * @param callback          Request callback.
     */
    public void assignPurchasesToUser(String session, String user_id, String service_id, String order_reference_number, CharSequence offer_reference_id, final WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        AssignPurchaseParameterInfo parameterInfo;
        // The third argument is always null. Outside JWT mode the session is sent with flag false,
        // and in JWT mode the stored token takes its place with flag true. offer_reference_id must
        // not be null, since toString() is called on it.
        switch (settings.getSessionMode()) {
            default:
                parameterInfo = new AssignPurchaseParameterInfo(order_reference_number, user_id, null, offer_reference_id.toString(), service_id, session, false);
                break;
            case JWT:
                parameterInfo = new AssignPurchaseParameterInfo(order_reference_number, user_id, null, offer_reference_id.toString(), service_id, modelContext.getUserModel().getJwt(), true);
                break;
        }

        Call<C1ConnectorPurchaseResponse> serviceCall = cipService.purchaseAssignToUser(parameterInfo);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The login credentials were saved together in user session data
     * and there is no need to store anything in the user model.
     *
     * @param username        Username to register.
     * @param password        Password to be used (only supported for certain identity providers).
     * @param title           User title.
     * @param gender          User gender.
     * @param postal_code     Postal code.
     * @param country         Country code.
     * @param language        Language code.
     * @param date_of_birth   User date of birth.
     * @param origin          Optional origin parameter used to restrict CIP API calls to whitelisted
     * @param accept_terms    Accept terms and conditions or not (only required if the option has been activated in the identity provider configuration).
     * @param callback        Request callback.
     */
    public void registerUser(String username, String password, String title, String gender, String postal_code, String country, String language, Long date_of_birth, String origin, final Boolean accept_terms, final WebServiceCallback<C1ConnectorRegisterUserResponse> callback) {
        Call<C1ConnectorRegisterUserResponse> serviceCall = service.userRegister(
                new RegisterUserParameterInfo(username, password, title, gender, postal_code, country, language, date_of_birth, origin)
        );

        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1ConnectorRegisterUserResponse>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorRegisterUserResponse data) {
                //store user id, and also delete values that are reset
                modelContext.getUserModel().deleteExceptTrackingId();
                // The clear above must run first. deleteExceptTrackingId also removes the user id,
                // as the log in deleteUser records, so swapping the two lines would wipe the id
                // just set. Unlike createGlobalSession, the model is updated for every status that
                // reaches onSuccess, not only OK.
                modelContext.getUserModel().setUserId(data.getUser().getId());
                C1Logger.verbose("userId was set. Resetting obsolete loginTicket, globalSessionToken, serviceSessionTicket, serviceSessionToken.");

                //forward
                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * These calls access Global session objects.
     *
     * @param username          Username.
     * @param password          The password.
     * @param client_id         Service id corresponding to the client, such
     *                          identifier will be used only for loging.
     * @param app_id            Mobile application Id.
     * @param origin            Optional origin parameter used to restrict CIP API calls to whitelisted
     *                          domains.
     * @param ip                The IP address of the user.
     * @param remember_me       If true, session ticket parameter will be
     *                          set in the response
     * @param callback          Request callback.
     */
    public void createGlobalSession(String username, String password, String client_id, String app_id, String origin, String ip, final Boolean remember_me, final WebServiceCallback<C1ConnectorSessionResponse> callback) {
        Call<C1ConnectorSessionResponse> serviceCall = service.authCreateGlobalSession(
                new CreateGlobalSessionParameterInfo(username, password, client_id, app_id, origin, ip, remember_me));

        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1ConnectorSessionResponse>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorSessionResponse data) {
                //store session id, and also delete values that are reset
                if (status == ApiResponseStatus.OK) {
                    // This runs only for OK. The login ticket, service ticket and service session
                    // id belong to the previous global session, so they are dropped before the new
                    // session id is stored. The user id and the tracking id are kept. Any other
                    // status is forwarded without touching the model.
                    modelContext.getUserModel().delete("login_ticket", "service_ticket", "session_service_id");
                    modelContext.getUserModel().setSessionId(data.getSession().getId());
                    C1Logger.verbose("globalSessionToken set. Resetting obsolete loginTicket, serviceSessionTicket, serviceSessionToken.");
                }

                //forward
                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * These calls access user login objects. The globalSessionToken must have been entered in the user
     * session  data and there is no need to store anything in the user model.
     *
     * @param callback Request callback.
     */
    public void createLoginTicket(final WebServiceCallback<C1ConnectorGetLoginTicketResponse> callback) {
        Call<C1ConnectorGetLoginTicketResponse> serviceCall = service.authCreateLoginTicket();

        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1ConnectorGetLoginTicketResponse>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            // The ticket is stored for any status that reaches onSuccess. It belongs to the global
            // session, so createGlobalSession and the global terminate calls drop it again.
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorGetLoginTicketResponse data) {
                //store login ticket
                modelContext.getUserModel().setLoginTicket(data.getLogin_ticket());

                //forward
                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * Creates a global SSO session for the current user.
     *
     * @param session          Session id created by another call; it is also stored as the user id.
     * @param sso_token        The sso token obtained from the SSO token URL.
     * @param service_id       The service id corresponding to the client.
     * @param origination_page The page where the transaction originates from.
     * @param ip               The IP address of the user.
     * @param callback Request callback.
     */
    public void createGlobalSSOSession(final String session, final String sso_token, final String service_id, final String origination_page, final String ip, final WebServiceCallback<C1ConnectorSSOSessionResponse> callback) {
        CreateGlobalSSOSessionParameterInfo parameterInfo;
        switch (settings.getSessionMode()) {
            default:
                parameterInfo = new CreateGlobalSSOSessionParameterInfo(session, sso_token, service_id, origination_page, ip, false);
                break;
            case JWT:
                // In JWT mode the stored token takes the place of session in the body, and the
                // flag is true. The session argument is still stored as the user id further down,
                // in both modes.
                parameterInfo = new CreateGlobalSSOSessionParameterInfo(modelContext.getUserModel().getJwt(), sso_token, service_id, origination_page, ip, true);
                break;
        }

        Call<C1ConnectorSSOSessionResponse> serviceCall = service.externalssoCreateGlobalSSOSession(parameterInfo);

        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1ConnectorSSOSessionResponse>() {
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorSSOSessionResponse data) {
                //reset session id
                if (status == ApiResponseStatus.OK) {
                    modelContext.getUserModel().delete("login_ticket", "service_ticket", "session_service_id");
                    modelContext.getUserModel().setSessionId(data.getSession_id());
                    // The user id stored here is the session argument, not a value from the
                    // response. In JWT mode that is still the argument, even though it was not
                    // sent.
                    modelContext.getUserModel().setUserId(session);
                    C1Logger.verbose("globalSessionToken set. Resetting obsolete loginTicket, serviceSessionTicket, serviceSessionToken.");
                }

                callback.onSuccess(status, data);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }
        }).executeTask();
    }

    /**
     * Creates an SSO session for the current user. The service session can be created in the context
     * of apps or web servers.
     * 
     * @param session The session id.
     * @param user_id The ID of the current user.
     * @param service_id The service Id corresponding to the service.
     * @param sso_token The sso token. 
     * @param origination_page The page where the transaction originates from.
     * @param ip The IP model of the user.
     * @param origin Optional origin parameter used to restrict CIP API calls to whitelisted domains.
     * @param callback Request callback.
     */
    public void createServiceSSOSession(final String session, final String user_id, final String service_id, final String sso_token, final String origination_page, final String ip, final String origin, final WebServiceCallback<C1ConnectorSSOSessionResponse> callback) {
        CreateServiceSSOSessionParameterInfo parameterInfo;
        switch (settings.getSessionMode()) {
            default:
                parameterInfo = new CreateServiceSSOSessionParameterInfo(user_id, service_id, sso_token, origination_page, ip, origin, false);
                break;
            case JWT:
                // In JWT mode the stored token replaces user_id in the body. In every mode,
                // session and sso_token are also passed separately to the call below.
                parameterInfo = new CreateServiceSSOSessionParameterInfo(modelContext.getUserModel().getJwt(), service_id, sso_token, origination_page, ip, origin, true);
                break;
        }

        Call<C1ConnectorSSOSessionResponse> serviceCall = service.externalssoCreateServiceSSOSession(session, sso_token, parameterInfo);
        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1ConnectorSSOSessionResponse>() {
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorSSOSessionResponse data) {
                //reset session id
                if (status == ApiResponseStatus.OK) {
                    // Only the service ticket is dropped, so the global session id and the login
                    // ticket survive a new service SSO session. The new service session id is
                    // taken from the response's service field.
                    modelContext.getUserModel().delete("service_ticket");
                    modelContext.setSessionServiceId(data.getService());
                    // user_id is stored from the argument in both modes, including JWT mode where
                    // it was not sent.
                    modelContext.getUserModel().setUserId(user_id);
                    C1Logger.verbose("serviceSessionToken was set. Resetting obsolete serviceSessionTicket.");
                }

                callback.onSuccess(status, data);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }
        }).executeTask();
    }

    /**
     * These calls access user session for service and engagement objects. The login credentials
     * were saved together in user session  data and there is no need to store anything in the
     * user model.
     *
     * @param username      Username.
     * @param password      Password.
     * @param client_id     Service id corresponding to the client, such identifier will be used only for loging.
     * @param app_id        The current application id.
     * @param origin        Optional origin parameter used to restrict CIP API calls to whitelisted domains.
     * @param callback      Request callback.
     */
    public void createServiceSession(String username, String password, String client_id, String app_id, String origin, final WebServiceCallback<C1ConnectorSessionResponse> callback){
        Call<C1ConnectorSessionResponse> serviceCall = service.authCreateServiceSession(
                new CreateServiceSessionParameterInfo(username, password, client_id, app_id, origin));

        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1ConnectorSessionResponse>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorSessionResponse data) {
                //store session id, and also delete values that are reset
                modelContext.getUserModel().delete("service_ticket");
                // There is no status check here, unlike the SSO variants. For every status that
                // reaches onSuccess, the service ticket is removed and both ids are overwritten.
                // Both ids are read from the nested session object of the response.
                modelContext.setSessionServiceId(data.getSession().getId());
                modelContext.getUserModel().setUserId(data.getSession().getUser().getId());
                C1Logger.verbose("serviceSessionToken was set. Resetting obsolete serviceSessionTicket.");

                //forward
                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * These calls access user session for service tickets. The session id must have been entered in the user
     * session.
     *
     * @param service_id    Service id to get the service ticket for.
     * @param client_id     The current application id.
     * @param app_id        The service id corresponding to the service to get the service ticket for.
     * @param origin        Optional origin parameter used to restrict CIP API calls to whitelisted domains.
     * @param ip            Further ticket parameter.
     * @param callback      Request callback.
     */
    public void createServiceTicket(String service_id, String client_id, String app_id, String origin, String ip, final WebServiceCallback<C1ConnectorGetServiceTicketResponse> callback){
        Call<C1ConnectorGetServiceTicketResponse> serviceCall = service.authCreateServiceTicket(
                new CreateServiceTicketParameterInfo(service_id, client_id, app_id, origin, ip)
        );

        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1ConnectorGetServiceTicketResponse>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            // The service ticket is stored for any status that reaches onSuccess. A new service
            // session, or the end of one through the terminate calls, removes it again.
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorGetServiceTicketResponse data) {
                //store service ticket
                modelContext.getUserModel().setServiceTicket(data.getService_ticket());

                //forward
                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session     Session id created by another call.
     * @param user_id     The ID of the user to whom the bookmarks are to be added.
     * @param document_id Document id that needs to be bookmarked.
     * @param type        Type of the document..
     * @param callback    Request callback.
     */
    public void createUserBookmark(String session, String user_id, String document_id, String type, final WebServiceCallback<Void> callback) {
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userAddBookmark(session, user_id, document_id, new BookmarkParameterInfo(type));
                break;
            case JWT:
                serviceCall = service.userAddBookmarkJwt(user_id, document_id, new BookmarkParameterInfo(type));
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * the time intervall in which the webservice is reached is significant, so not this request
     * it self is cached through the okhttp caching but the result is stored in model context, so
     * this has to be deleted if it is required in data layer to make a new request
     *
     * @param callback    Request callback.
     */
    public void generateTrackingId(final WebServiceCallback<C1ConnectorTrackingIdResponse> callback){
        //check if tracking id already exists in model
        String trackingId = modelContext.getUserModel().getTrackingId();
        // A non-empty stored tracking id answers the call without any request: the status is OK
        // and the response holds only that id. On this path the callback runs synchronously,
        // before the method returns, while the network path goes through the task. To get a fresh
        // id, the stored one must be removed first.
        if (!TextUtils.isEmpty(trackingId)) {
            callback.onSuccess(ApiResponseStatus.OK, new C1ConnectorTrackingIdResponse(trackingId));
            return;
        }

        //call webservice
        Call<C1ConnectorTrackingIdResponse> serviceCall = service.trackingGenerateId(new Object());
        // The request body above is a bare Object with no fields, which Moshi writes as an empty
        // JSON object.
        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            // The id is stored before the caller is told. A second call made from inside the
            // callback therefore already takes the cached path above.
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse data) {
                //store tracking id
                modelContext.getUserModel().setTrackingId(data.getTracking_id());

                //forward
                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param user_id   User id.
     * @param callback  Request callback.
     */
    public void getAllUserProperties(String session, String user_id, WebServiceCallback<C1UserPropertyResponse[]> callback) {
        Call<C1UserPropertyResponse[]> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.getAllUserProperties(session, user_id);
                break;
            case JWT:
                serviceCall = service.getAllUserPropertiesJwt(user_id);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * This call gets AppRedeem content list in the application context.
     *
     * @param session                 Session id created by another call.
     * @param deeplink_base           The deeplink base for the AppRedeem content URL.
     * @param callback                Request callback.
     */
    public void getAvailableInAppOffers(final String session, final String deeplink_base, final WebServiceCallback<C1ConnectorGetInAppOffersResponse> callback){
        // The call goes through the CIP client. There is no JWT branch, so session is sent in
        // every mode.
        Call<C1ConnectorGetInAppOffersResponse> serviceCall = cipService.getAvailableInAppOffers(session, deeplink_base);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * This call retrieves content recommendations for the identified user.
     *
     * @param session Session id created by another call.
     * @param identifier The unique identifier (user_id).
     * @param type The unique identifier type specification.
     * @param callback The callback to refer responses to.
     */
    public void getContentRecommendations(String session, String identifier, IdType type, final WebServiceCallback<C1ConnectorGetRecommendationResponse> callback) {
        Map<String, String> queryMap = new HashMap<>();
        // A null type throws NullPointerException in this switch, before any request is made.
        // Exactly one identifier key ends up in the map, and the session is sent separately.
        switch (type) {
            case TRACKING:
                queryMap.put("tracking_id", identifier);
                break;
            case USER:
                switch (settings.getSessionMode()) {
                    default:
                        queryMap.put("user_id", identifier);
                        break;
                    case JWT:
                        // In JWT mode, identifier is ignored for USER, and the stored token goes
                        // under "jwt" instead of "user_id". TRACKING and CMS send identifier in
                        // every mode.
                        queryMap.put("jwt", modelContext.getUserModel().getJwt());
                        break;
                }
                break;
            case CMS:
                queryMap.put("cms_id", identifier);
                break;
        }
        Call<C1ConnectorGetRecommendationResponse> serviceCall = service.getContentRecommendation(session, queryMap);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session Session id created by another call.
     * @param callback Request callback.
     */
    public void getContractors(String session, WebServiceCallback<C1ConnectorGetContractorsResponse> callback) {
        Call<C1ConnectorGetContractorsResponse> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.getContractors(session);
                break;
            case JWT:
                serviceCall = service.getContractorsJwt();
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * This call retrieve the list of available entitlements for current user.
     *
     * @param session Session id created by another call.
     * @param callback Request callback.
     */
    public void getEntitlements(String session, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        // This passes null, which turns into an empty query map.
        getEntitlements(session, null, callback);
    }

    /**
     * This call retrieve the list of available entitlements for current user.
     *
     * @param tracking_id Tracking id for user tracking.
     * @param callback Request callback.
     */
    public void getEntitlementsByTrackingId(String tracking_id, WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        getEntitlementsByTrackingId(tracking_id, null, callback);
    }

    /**
     * These calls access document action objects. The session id must have been entered in the user
     * session.
     *
     * Get all matching user groups for user tracking id.
     *
     * @param type The action type.
     * @param request_parameter A free text provided as request parameter.
     * @param callback Request callback.
     */
    public void getMatchingUserGroupActionsForTrackingId(ActionType type, String request_parameter,
                                                         final WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback){

        Map<String, String> queryMap = new HashMap<>();
        // The tracking id is read from the model at call time, not passed in, and no check is made
        // here that one is stored.
        queryMap.put("tracking_id", modelContext.getUserModel().getTrackingId());
        fetchMatchingUserGroups(queryMap, type, request_parameter, callback);
    }

    /**
     * These calls access document action objects. The session id must have been entered in the user
     * session.
     *
     * Get all matching user groups for user.
     *
     * @param type The action type.
     * @param request_parameter A free text provided as request parameter.
     * @param callback Request callback.
     */
    public void getMatchingUserGroupActionsForUser(ActionType type, String request_parameter,
                                                   final WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback){

        Map<String, String> queryMap = new HashMap<>();
        // In non-JWT modes the user is identified by the stored user id. In JWT mode the stored
        // token is sent under "jwt" instead.
        switch (settings.getSessionMode()) {
            default:
                queryMap.put("user_id", modelContext.getUserModel().getUserId());
                break;
            case JWT:
                queryMap.put("jwt", modelContext.getUserModel().getJwt());
                break;
        }
        fetchMatchingUserGroups(queryMap, type, request_parameter, callback);
    }

    /**
     * These calls access Offer objects.
     *
     * @param session Session id created by another call.
     * @param callback Request callback.
     */
    public void getOffers(final String session, final WebServiceCallback<ApiOffer[]> callback){
        // There is no JWT branch, so session is sent in every mode.
        Call<ApiOffer[]> serviceCall = service.offerGet(session);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param callback  Request callback.
     */
    public void getUserAccountState(final String session, final WebServiceCallback<C1ConnectorGetUserStateResponse> callback){
        Call<C1ConnectorGetUserStateResponse> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userAccountGetState(session);
                break;
            case JWT:
                serviceCall = service.userAccountGetStateJwt();
                break;
        }
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session    Session id created by another call.
     * @param user_id    User id.
     * @param type       Optionally request only the bookmark of a specific type (young adult, corporate etc.).
     * @param callback  Request callback.
     */
    public void getUserBookmarks(String session, String user_id, String type, WebServiceCallback<C1GetBookmarksResponse[]> callback){
        Call<C1GetBookmarksResponse[]> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userGetBookmarks(session, user_id, type);
                break;
            case JWT:
                serviceCall = service.userGetBookmarksJwt(user_id, type);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param user_id   User id.
     * @param callback  Request callback.
     */
    public void getUserInfo(final String session, final String user_id, final WebServiceCallback<C1ConnectorGetUserInfoResponse> callback){
        Call<C1ConnectorGetUserInfoResponse> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userGetInfo(session, user_id);
                break;
            case JWT:
                serviceCall = service.userGetInfoJwt(user_id);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session     Session id created by another call.
     * @param user_id     User id.
     * @param document_id Document id that needs to be bookmarked.
     * @param bookmark_id Bookmark id.
     * @param callback    Request callback.
     */
    public void getUserIsBookmarked(final String session, final String user_id, final String document_id, final String bookmark_id, final WebServiceCallback<C1IsBookmarkedResponse> callback) {
        Call<C1IsBookmarkedResponse> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userIsBookmarked(session, user_id, document_id, bookmark_id);
                break;
            case JWT:
                serviceCall = service.userIsBookmarkedJwt(user_id, document_id, bookmark_id);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1IsBookmarkedResponse>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                // Only a WebServiceException carrying status 404 is converted, and the caller then
                // gets OK with false instead of a failure. Any other status, and any other
                // exception type, reaches onFailure unchanged.
                if (error instanceof WebServiceException && ((WebServiceException) error).status == 404) {
                    //If error HTTP 404, then there isn't a bookmark for the same user, document and book mark id provided
                    callback.onSuccess(ApiResponseStatus.OK, new C1IsBookmarkedResponse(false));
                } else {
                    callback.onFailure(error);
                }
            }

            // Whatever the server returns in the body, any response that reaches onSuccess is
            // reported as true. The incoming data is dropped and only the status is passed on.
            @Override
            public void onSuccess(ApiResponseStatus status, C1IsBookmarkedResponse data) {
                //If no error occurred, then a bookmark with both user, document and book mark id does exist
                callback.onSuccess(status, new C1IsBookmarkedResponse(true));
            }
        }).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param callback  Request callback.
     */
    public void getUserLoginInfo(final String session, final WebServiceCallback<C1ConnectorUserLoginNameResponse> callback) {
        Call<C1ConnectorUserLoginNameResponse> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userLoginGetInfo(session);
                break;
            case JWT:
                serviceCall = service.userLoginGetInfoJwt();
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session Session id created by another call.
     * @param callback Request callback.
     */
    public void getUserMasterdata(String session, WebServiceCallback<C1ConnectorGetUserMasterDataResponse> callback){
        Call<C1ConnectorGetUserMasterDataResponse> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userGetMasterData(session);
                break;
            case JWT:
                serviceCall = service.userGetMasterDataJwt();
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param key       Key user master data
     * @param callback  Request callback.
     */
    public void getUserMasterdataValue(String session, UserMasterEntity.Data key, WebServiceCallback<C1ConnectorGetUserMasterDataResponse> callback){
        Call<C1ConnectorGetUserMasterDataResponse> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                // The key goes on the wire as its toString() lower-cased. updateUserMasterData and
                // deleteUserMasterdataValue use the same mapping, so the three have to stay in
                // step.
                serviceCall = service.userGetMasterDataValue(session, key.toString().toLowerCase());
                break;
            case JWT:
                serviceCall = service.userGetMasterDataValueJwt(key.toString().toLowerCase());
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param entries   Opt-in entries to retrieve.
     * @param callback  Request callback.
     */
    public void getUserOptIns(String session, OptInEntity.Retrieve[] entries, final WebServiceCallback<C1ConnectorGetOptInResponse[]> callback) {
        Map<String, String> queryMap = new HashMap<>();
        // A null array throws, and an empty one sends no opt-in filters at all. Entries with the
        // same key collapse into one, and the last one wins, since the HashMap keeps a single
        // value per key.
        for (OptInEntity.Retrieve entry : entries) {
            queryMap.put(entry.getKey(), entry.getValue());
        }

        Call<C1ConnectorGetOptInResponse[]> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userOptInGet(session, queryMap);
                break;
            case JWT:
                serviceCall = service.userOptInGetJwt(queryMap);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session       Session id created by another call.
     * @param user_id       User id.
     * @param property_name The case insensitive name of the property.
     * @param callback      Request callback.
     */
    public void getUserProperty(String session, String user_id, String property_name, WebServiceCallback<C1UserPropertyResponse> callback) {
        Call<C1UserPropertyResponse> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.getUserProperty(session, user_id, property_name);
                break;
            case JWT:
                serviceCall = service.getUserPropertyJwt(user_id, property_name);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * This call get property for a specific tracking id.
     *
     * @param session       Session id created by another call.
     * @param tracking_id   Tracking id.
     * @param property_name The case insensitive name of the property.
     * @param callback      Request callback.
     */
    public void getUserPropertyForTrackingId(String session, String tracking_id, String property_name, WebServiceCallback<C1UserPropertyResponse> callback) {
        Call<C1UserPropertyResponse> serviceCall = service.getUserPropertyForTrackingId(session, tracking_id, property_name);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * This call retrieves the documents that match the user access level and belong to
     * the assigned user groups and were previously read by the user.
     *
     * Sorted by activity date.
     *
     * @param session Session id created by another call.
     * @param user_id                     User id.
     * @param callback Request callback.
     */
    public void getUserReadDocuments(String session, String user_id, WebServiceCallback<C1GetUserReadDocumentsResponse[]> callback) {
        Call<C1GetUserReadDocumentsResponse[]> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userGetReadDocuments(session, user_id);
                break;
            case JWT:
                serviceCall = service.userGetReadDocumentsJwt(user_id);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param access_token      The OAuth access token.
     * @param id_token          The OpenId identity token issued by the identity provider.
     * @param callback          Request callback.
     */
    public void oAuthLogin(final String access_token, final String id_token, final WebServiceCallback<C1ConnectorOAuthLoginResponse> callback) {
        // The provider name is fixed to "google". Tracking id, origin and ip come from the model
        // and the settings, not from the caller, and the response is forwarded without any model
        // update.
        OAuthLoginParameterInfo parameterInfo = new OAuthLoginParameterInfo("google", access_token, id_token, modelContext.getUserModel().getTrackingId(), settings.getOrigin(), settings.getIp());
        Call<C1ConnectorOAuthLoginResponse> serviceCall = service.oauthSigning(parameterInfo);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param serviceBaseUrl       URL of the service to be used.
     * @param json                 JSON encoded data.
     * @param callback             Request callback.
     */
    public void postMigrationJsonData(String serviceBaseUrl, String json, final WebServiceCallback<Void> callback) {
        Call<Void> serviceCall = cipService.migrateJsonData(serviceBaseUrl, json);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * Get or create a unique and unallocated tracking id for anonymous tracking. Tracking id parameters are
     * used, tracking data is associated with an external user tracking id rather than with a
     * registered user account.
     *
     * @param parameter        The parameter.
     * @param callback Request callback.
     */
    public void registerDeviceForService(DeviceParameterInfo parameter, final WebServiceCallback<C1ConnectorTrackingIdResponse> callback){
        //check if tracking id already exists in model
        String trackingId = modelContext.getUserModel().getTrackingId();
        // This is the same short-circuit as in generateTrackingId. When a tracking id is stored,
        // parameter is neither read nor sent, and the callback runs synchronously with OK. Below,
        // parameter.getServiceId() selects the path and the whole parameter goes as the body, so a
        // null parameter throws NullPointerException before any request. Use
        // updateDeviceForService to push new device data for an id that already exists.
        if (!TextUtils.isEmpty(trackingId)) {
            callback.onSuccess(ApiResponseStatus.OK, new C1ConnectorTrackingIdResponse(trackingId));
            return;
        }

        //call webservice
        Call<C1ConnectorTrackingIdResponse> serviceCall = service.trackingGenerateIdForDevice(parameter.getServiceId(), parameter);
        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse data) {
                //store tracking id
                modelContext.getUserModel().setTrackingId(data.getTracking_id());

                //forward
                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * This call registers an inapp purchase as reference in C1.
     *
     * @param session           Session id created by another call.
     * @param user_id           User id.
     * @param transactionId     Transaction id.
     * @param product_reference_id The reference of the product to purchase.
     * @param amount The price of product.
     * @param currency the price of product currency.
     * @param service_id        Service id (belonging to the app).
     * @param order_reference_number Order id that allows filtering for subscriptions associated
     *                          with a certain order number.
     * @param origin Optional origin parameter used to restrict CIP API calls to whitelisted
     *               domains.
     * @param callback          Request callback.
     */
    public void registerPurchase(String session, String user_id, String service_id, String order_reference_number, String product_reference_id, String amount, String currency, String transactionId, String origin, final WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        RegisterPurchaseParameterInfo parameterInfo;
        // The session-or-token rule is the same as in assignPurchasesToUser: session with false,
        // or the stored JWT with true. Both purchase calls go through the CIP client, so they use
        // the CIP base URL, not the API one.
        switch (settings.getSessionMode()) {
            default:
                parameterInfo = new RegisterPurchaseParameterInfo(product_reference_id, user_id, amount, currency, service_id, transactionId, order_reference_number, session, origin, false);
                break;
            case JWT:
                parameterInfo = new RegisterPurchaseParameterInfo(product_reference_id, user_id, amount, currency, service_id, transactionId, order_reference_number, modelContext.getUserModel().getJwt(), origin, true);
                break;

        }

        Call<C1ConnectorPurchaseResponse> serviceCall = cipService.purchaseRegister(parameterInfo);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session                     Session id created by another call.
     * @param user_id                     User id.
     * @param document_id                 Document id that needs to be bookmarked.
     * @param bookmark_id                 Bookmark id.
     * @param callback Request callback.
     */
    public void deleteUserBookmark(String session, String user_id, String document_id, String bookmark_id, final WebServiceCallback<Void> callback) {
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userDeleteBookmark(session, user_id, document_id, bookmark_id);
                break;
            case JWT:
                serviceCall = service.userDeleteBookmarkJwt(user_id, document_id, bookmark_id);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param contractor_id Contractor id.
     * @param callback  Request callback.
     */
    public void deleteContractor(String session, String contractor_id, final WebServiceCallback<Void> callback){
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.deleteContractor(session, contractor_id);
                break;
            case JWT:
                serviceCall = service.deleteContractorJwt(contractor_id);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param callback  Request callback.
     */
    public void deleteContractors(String session, final WebServiceCallback<Void> callback){
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.deleteContractors(session);
                break;
            case JWT:
                serviceCall = service.deleteContractorsJwt();
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param callback  Request callback.
     */
    public void deleteUser(String session, final WebServiceCallback<Void> callback){
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userAccountDelete(session);
                break;
            case JWT:
                serviceCall = service.userAccountDeleteJwt();
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<Void>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, Void data) {
                //reset session id
                if (status == ApiResponseStatus.OK) {
                    // Only OK clears the model. The tracking id survives the account deletion, so
                    // anonymous tracking continues under the same id.
                    modelContext.getUserModel().deleteExceptTrackingId();
                    C1Logger.verbose("userId was reset. Resetting loginTicket, globalSessionToken, serviceSessionTicket, serviceSessionToken as well.");
                }

                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session       Session id created by another call.
     * @param user_id       User id.
     * @param property_name The case insensitive name of the property.
     * @param callback      Request callback.
     */
    public void deleteUserProperty(String session, String user_id, String property_name, final WebServiceCallback<Void> callback) {
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.deleteUserProperty(session, user_id, property_name);
                break;
            case JWT:
                serviceCall = service.deleteUserPropertyJwt(user_id, property_name);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param callback  Request callback.
     */
    public void deleteUserMasterdataValue(String session, UserMasterEntity.Data key, final WebServiceCallback<Void> callback) {
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userDeleteMasterDataValue(session, key.toString().toLowerCase());
                break;
            case JWT:
                serviceCall = service.userDeleteMasterDataValueJwt(key.toString().toLowerCase());
                break;
        }
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param parameter Contains data to be added.
     * @param callback  Request callback.
     */
    public void setUserOptIns(String session, final WebServiceCallback<Void> callback, ModifyUserOptinParameterInfo[] parameter) {
        // Here callback comes before parameter, unlike the other methods. The array is sent as the
        // body without changes.
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userOptInSet(session, parameter);
                break;
            case JWT:
                serviceCall = service.userOptInSetJwt(parameter);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access Global session objects.
     *
     * @param session   Session id created by another call.
     * @param callback  Request callback.
     */
    public void terminateGlobalSSOSession(String session, final WebServiceCallback<Void> callback) {
        Call<Void> serviceCall = service.externalssoTerminateGlobalSSOSessions(session);

        // 404 is handed to the task factory as an extra argument here, as in the other terminate
        // calls that clear local state. How the task treats that status is decided by the task.
        // Local state changes only in onSuccess, and only for status OK.
        taskFactory.create(serviceCall, 404, timeProvider, settings, context, new WebServiceCallback<Void>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, Void data) {
                //reset session id
                if (status == ApiResponseStatus.OK) {
                    // This wipes every value in the user model except the tracking id. Anonymous
                    // tracking therefore goes on under the same id after logout, while the login
                    // ticket, service data and user id have to be obtained again.
                    modelContext.getUserModel().deleteExceptTrackingId();
                    C1Logger.verbose("globalSessionToken was reset. Resetting loginTicket, serviceSessionTicket, serviceSessionToken, userId as well.");
                }

                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * These calls access Global session objects.
     *
     * @param session Session id created by another call.
     * @param callback Request callback.
     */
    public void terminateGlobalSession(String session, final WebServiceCallback<Void> callback){
        Call<Void> serviceCall = service.authTerminateGlobalSessions(session);

        // This calls the same endpoint as terminateRemoteGlobalSession. It additionally passes 404
        // to the task factory and, on OK, clears the user model except the tracking id.
        taskFactory.create(serviceCall, 404, timeProvider, settings, context, new WebServiceCallback<Void>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, Void data) {
                //reset session id
                if (status == ApiResponseStatus.OK) {
                    modelContext.getUserModel().deleteExceptTrackingId();
                    C1Logger.verbose("globalSessionToken was reset. Resetting loginTicket, serviceSessionTicket, serviceSessionToken, userId as well.");
                }

                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * These calls access Global session objects.
     *
     * @param session   Session id created by another call.
     * @param callback  Request callback.
     */
    public void terminateRemoteGlobalSession(String session, final WebServiceCallback<Void> callback) {
        // This calls the same endpoint as terminateGlobalSession, but with no 404 argument and no
        // wrapping callback, so the local user model is left exactly as it was. Use
        // terminateGlobalSession when the stored session must be cleared too.
        Call<Void> serviceCall = service.authTerminateGlobalSessions(session);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access SSO session objects.
     *
     * @param session   Session id created by another call.
     * @param service_id Service id.
     * @param callback  Request callback.
     */
    public void terminateServiceSSOSession(String session, String service_id, final WebServiceCallback<Void> callback){
        Call<Void> serviceCall = service.externalssoTerminateServiceSSOSession(session, service_id);

        // This ends the service session only. On OK the service session id and the service ticket
        // are dropped, while the global session id, login ticket, user id and tracking id remain.
        taskFactory.create(serviceCall, 404, timeProvider, settings, context, new WebServiceCallback<Void>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, Void data) {
                //reset session id
                if (status == ApiResponseStatus.OK) {
                    modelContext.getUserModel().delete("session_service_id", "service_ticket");
                    C1Logger.verbose("serviceSessionToken was reset. Resetting serviceSessionTicket as well.");
                }

                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * These calls access user session objects.
     *
     * @param session Session id created by another call.
     * @param service_id The service id corresponding to the service.
     * @param callback Request callback.
     */
    public void terminateServiceSession(String session, final String service_id, final WebServiceCallback<Void> callback){
        Call<Void> serviceCall = service.authTerminateServiceSession(session, service_id);
        // The local effect is the same as terminateServiceSSOSession, but the call goes through
        // the auth endpoint instead of the external SSO one.
        taskFactory.create(serviceCall, 404, timeProvider, settings, context, new WebServiceCallback<Void>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, Void data) {
                //reset session id
                if (status == ApiResponseStatus.OK) {
                    modelContext.getUserModel().delete("session_service_id", "service_ticket");
                    C1Logger.verbose("serviceSessionToken was reset. Resetting serviceSessionTicket as well.");
                }

                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * These calls access user objects with tracking ID.
     *
     * @param tracking_id   Tracking id.
     * @param service_id    Service id.
     * @param body_data     The data in JSON format.
     * @param callback      Request callback.
     */
    public void trackEvents(String tracking_id, String service_id, JSONArray body_data, final WebServiceCallback<C1ConnectorFlushEventsResponse> callback) {
        final String mediaType = "application/json; charset=utf-8";
        // The JSONArray is sent as its own string, with an explicit UTF-8 JSON media type, and
        // does not pass through the Moshi converter. A null body_data throws before any request.
        final RequestBody body = RequestBody.create(MediaType.parse(mediaType), body_data.toString());

        Call<C1ConnectorFlushEventsResponse> serviceCall = service.trackingSendEvents(tracking_id, service_id, body);
        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1ConnectorFlushEventsResponse>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorFlushEventsResponse data) {
                //forward, then refresh device data if the stream requires it
                callback.onSuccess(status, data);
                // This runs after the caller's callback, so the caller gets the flush result first
                // and is never told about the device update. serviceId is passed as null here and
                // reaches DeviceDataUtil unchanged.
                refreshTrackingIdForStream(tracking_id, null, data);
            }
        }).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session       Session id created by another call.
     * @param contractor_id Contractor id.
     * @param callback      Request callback.
     */
    public void updateContractor(String session, String contractor_id, final WebServiceCallback<Void> callback){
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.updateContractor(session, contractor_id);
                break;
            case JWT:
                serviceCall = service.updateContractorJwt(contractor_id);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * Get or create a unique and unallocated tracking id for anonymous tracking. Tracking id parameters are
     * used, tracking data is associated with an external user tracking id rather than with a
     * registered user account.
     *
     * @param parameter        The parameter.
     * @param callback Request callback.
     */
    public void updateDeviceForService(DeviceParameterInfo parameter, final WebServiceCallback<C1ConnectorTrackingIdResponse> callback){
        // When no tracking id is stored, this fails at once with a plain Exception, not a
        // WebServiceException. No request is made, and the failure is delivered before the method
        // returns.
        if (TextUtils.isEmpty(modelContext.getUserModel().getTrackingId())) {
            //Can't update if there is no tracking id
            callback.onFailure(new Exception("Can't update device parameters due to missing trackingId"));
            return;
        }

        //call webservice
        Call<C1ConnectorTrackingIdResponse> serviceCall = service.updateDevice(parameter.getServiceId(), modelContext.getUserModel().getTrackingId(), parameter);
        taskFactory.create(serviceCall, timeProvider, settings, context, new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(Exception error) {
                callback.onFailure(error);
            }

            // The tracking id in the response replaces the stored one. It is passed to
            // setTrackingId without any check, even when it differs from the id used in the
            // request path.
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse data) {
                //store tracking id
                modelContext.getUserModel().setTrackingId(data.getTracking_id());

                //forward
                callback.onSuccess(status, data);
            }
        }).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session           Session id created by another call.
     * @param current_password  Current password.
     * @param new_password      New password.
     * @param callback          Request callback.
     */
    public void updateUserLoginPassword(String session, String current_password, String new_password, final WebServiceCallback<Void> callback) {
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userLoginUpdatePassword(session, new ChangePasswordParameterInfo(new_password, current_password));
                break;
            case JWT:
                serviceCall = service.userLoginUpdatePasswordJwt(new ChangePasswordParameterInfo(new_password, current_password));
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session   Session id created by another call.
     * @param alias     Contains data to be changed.
     * @param callback  Request callback.
     */
    public void updateUserLoginAlias(String session, String alias, final WebServiceCallback<Void> callback) {
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userLoginUpdateAlias(session, new ChangeLoginAliasParameterInfo(alias));
                break;
            case JWT:
                serviceCall = service.userLoginUpdateAliasJwt(new ChangeLoginAliasParameterInfo(alias));
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session       Session id created by another call.
     * @param user_name     This field contains data to be changed.
     * @param callback      Request callback.
     */
    public void updateUserLoginName(String session, String user_name, final WebServiceCallback<Void> callback) {
        Call<Void> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userLoginUpdateName(session, new ChangeLoginParameterInfo(user_name));
                break;
            case JWT:
                serviceCall = service.userLoginUpdateNameJwt(new ChangeLoginParameterInfo(user_name));
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The login credentials were saved together in user session
     * data and there is no need to store anything in the user model.
     *
     * @param session        Session id created by another call.
     * @param account_state  The action of account state. Active, Inactive, Locked.
     * @param session_service_id The service ID corresponding to the service.
     * @param callback       Request callback.
     */
    public void updateUserAccountState(final String session, ManagerEntity.UserState account_state, final String session_service_id, final WebServiceCallback<C1ConnectorUpdateUserAccountStateResponse> callback){
        // This is set only by the inner cases. A null account_state throws NullPointerException in
        // the inner switch. Every UserState used here needs a case in both branches, otherwise
        // serviceCall is still null when it reaches the task factory.
        Call<C1ConnectorUpdateUserAccountStateResponse> serviceCall = null;
        // A null or empty session_service_id selects the account-wide endpoints, and any other
        // value selects the per-service ones. The two-argument getUserAccountState has no such
        // fallback.
        final boolean hasServiceSession = !TextUtils.isEmpty(session_service_id);
        switch (settings.getSessionMode()) {
            default:
                switch (account_state) {
                    case LOCKED:
                        serviceCall = hasServiceSession ? service.userAccountServiceSetStateLocked(session, session_service_id) : service.userAccountSetStateLocked(session);
                        break;
                    case UNLOCKED:
                        serviceCall = hasServiceSession ? service.userAccountServiceSetStateUnlocked(session, session_service_id) : service.userAccountSetStateUnlocked(session);
                        break;
                    case INACTIVE:
                        serviceCall = hasServiceSession ? service.userAccountServiceSetStateInactive(session, session_service_id) : service.userAccountSetStateInactive(session);
                        break;
                    case ACTIVE:
                        serviceCall = hasServiceSession ? service.userAccountServiceSetStateActive(session, session_service_id) : service.userAccountSetStateActive(session);
                        break;
                }
                break;
            case JWT:
                switch (account_state) {
                    case LOCKED:
                        serviceCall = hasServiceSession ? service.userAccountServiceSetStateLockedJwt(session_service_id) : service.userAccountSetStateLockedJwt();
                        break;
                    case UNLOCKED:
                        serviceCall = hasServiceSession ? service.userAccountServiceSetStateUnlockedJwt(session_service_id) : service.userAccountSetStateUnlockedJwt();
                        break;
                    case INACTIVE:
                        serviceCall = hasServiceSession ? service.userAccountServiceSetStateInactiveJwt(session_service_id) : service.userAccountSetStateInactiveJwt();
                        break;
                    case ACTIVE:
                        serviceCall = hasServiceSession ? service.userAccountServiceSetStateActiveJwt(session_service_id) : service.userAccountSetStateActiveJwt();
                        break;
                }
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session Session id created by another call.
     * @param parameter UpdateUserMasterDataParameter.
     * @param callback Request callback.
     */
    public void updateUserMasterData(String session, UserMasterEntity.Data[] parameter, final WebServiceCallback<Void> callback){
        Call<Void> serviceCall;

        Map<String, String> queryMap = new HashMap<>();
        // Each entry's toString(), lower-cased, becomes the field name, and getValue() becomes the
        // value. For example, an entry whose toString() is "Email" is sent as email=<value>. When
        // two entries produce the same name, only the later value is sent. An empty array sends an
        // empty map.
        for (UserMasterEntity.Data entry : parameter) {
            queryMap.put(entry.toString().toLowerCase(), entry.getValue());
        }

        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userUpdateMasterData(session, queryMap);
                break;
            case JWT:
                serviceCall = service.userUpdateMasterDataJwt(queryMap);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user session objects. The session id created by another call.
     *
     * @param session The session id created by another call.
     * @param callback Request callback.
     */
    public void validateGlobalSession(final String session, final WebServiceCallback<C1ConnectorSessionResponse> callback){
        Call<C1ConnectorSessionResponse> serviceCall = service.authValidateGlobalSession(session);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access SSO session objects.
     *
     * @param session   Session id created by another call.
     * @param token     The SSO token obtained from the SSO token URL.
     * @param extend    If true the SSO session will be extended.
     * @param callback  Request callback.
     */
    public void validateServiceSSOSession(final String session, final String token, final boolean extend, final WebServiceCallback<Void> callback) {
        // Neither validate call changes the user model; what to do with the result is up to the
        // caller.
        Call<Void> serviceCall = service.externalssoValidateServiceSSOSession(session, token, extend);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * These calls access user session objects.
     *
     * @param session Session id created by another call.
     * @param serviceId The service id corresponding to the service.
     * @param callback Request callback.
     */
    public void validateServiceSession(String session, String serviceId, final WebServiceCallback<C1ConnectorSessionResponse> callback){
        Call<C1ConnectorSessionResponse> serviceCall = service.authValidateServiceSession(session, serviceId);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * This call retrieve the list of available entitlements for current user.
     *
     * @param session Session id created by another call.
     * @param merged_per_content                       Optional query parameters; an empty map is sent if null.
     * @param callback Request callback.
     */
    public void getEntitlements(final String session, EntitlementParameterInfo merged_per_content, final WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        Call<C1ConnectorGetEntitlementsResponse> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                serviceCall = service.userGetEntitlement(session, merged_per_content != null ? merged_per_content.getQueryMap() : new HashMap<String, String>());
                break;
            case JWT:
                serviceCall = service.userGetEntitlementJwt(merged_per_content != null ? merged_per_content.getQueryMap() : new HashMap<String, String>());
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * This call retrieve the list of available entitlements for current user.
     *
     * @param tracking_id Tracking id.
     * @param merged_per_content                       Optional query parameters; an empty map is sent if null.
     * @param callback Request callback.
     */
    public void getEntitlementsByTrackingId(String tracking_id, EntitlementParameterInfo merged_per_content, final WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) {
        // There is no JWT branch here; the tracking id identifies the caller in every session
        // mode.
        Call<C1ConnectorGetEntitlementsResponse> serviceCall = service.userGetEntitlementByTrackingId(tracking_id, merged_per_content != null ? merged_per_content.getQueryMap() : new HashMap<String, String>());
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * Updates the device data and stored tracking id when the stream status requires it.
     *
     * @param trackingId Tracking id.
     * @param serviceId Service id.
     * @param data User interaction response object.
     */
    private void refreshTrackingIdForStream(String trackingId, String serviceId, C1ConnectorFlushEventsResponse data) {
        // A null response is ignored, because the flush has already been reported to the caller.
        if (data != null) {
            // A null or empty stream status leaves the device data alone.
            if (TextUtils.isEmpty(data.getStream_status())) {
                return;
            }

            String streamStatus = data.getStream_status();
            // Only these four stream statuses trigger a device update. Any other non-empty value
            // leaves the device data untouched, including one that none of the enum values match.
            // The comparison is a case-sensitive equals against each constant's getValue().
            boolean updateDeviceData = (streamStatus.equals(TrackEntity.StreamStatus.CREATED.getValue()) ||
                    streamStatus.equals(TrackEntity.StreamStatus.INACTIVE.getValue()) ||
                    streamStatus.equals(TrackEntity.StreamStatus.UNKNOWN.getValue()) ||
                    streamStatus.equals(TrackEntity.StreamStatus.UNKNOWN_DEVICE.getValue()));

            if (updateDeviceData) {
                //trigger device update request
                DeviceParameterInfo parameterInfo = DeviceDataUtil.getDeviceParameterInfo(context, settings, this.modelContext.getUserModel(), trackingId, serviceId);
                // The outcome of this call is not reported to anyone. updateDeviceForService fails
                // at once without a request when no tracking id is stored, and that failure ends
                // in the empty onFailure below. On success the tracking id is written twice, once
                // inside updateDeviceForService and once here, with the same value.
                updateDeviceForService(parameterInfo, new WebServiceCallback<C1ConnectorTrackingIdResponse>() {
                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorTrackingIdResponse data) {
                        //store tracking id
                        modelContext.getUserModel().setTrackingId(data.getTracking_id());
                    }

                    // Cancel and failure are swallowed here. A later flush that again returns one
                    // of the statuses above triggers a new attempt.
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFailure(Exception error) {

                    }
                });
            }
        }
    }

    /**
     * These calls access user objects. The session id was created by another call and is
     * passed separately to this call.
     *
     * @param session            Session id created by another call.
     * @param session_service_id The service ID corresponding to the service.
     * @param callback           Request callback.
     */
    public void getUserAccountState(String session, String session_service_id, final WebServiceCallback<C1ConnectorGetUserStateResponse> callback){
        Call<C1ConnectorGetUserStateResponse> serviceCall;
        switch (settings.getSessionMode()) {
            default:
                // This always uses the per-service endpoint, even when session_service_id is null
                // or empty, whereas updateUserAccountState switches to the account-wide endpoint
                // in that case.
                serviceCall = service.userAccountServiceGetState(session, session_service_id);
                break;
            case JWT:
                serviceCall = service.userAccountServiceGetStateJwt(session_service_id);
                break;
        }

        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * @param parameterMap       Optional parameter map of URL query parameters.
     * @param type              The action type.
     * @param request_parameter Optional free text provided as request parameter.
     * @param callback          Request callback.
     */
    private void fetchMatchingUserGroups(Map<String, String> parameterMap,
                                         ActionType type,
                                         String request_parameter,
                                         final WebServiceCallback<C1ConnectorMatchingUserGroupsResponse> callback){

        // ALL and null add no action_type at all. Only REALTIME and CAMPAIGN are mapped, to
        // "realtime" and "campaign".
        if (type != null && type != ActionType.ALL) {
            if(type == ActionType.REALTIME){
                parameterMap.put("action_type", "realtime");
            }else if(type == ActionType.CAMPAIGN){
                parameterMap.put("action_type", "campaign");
            }
        }

        // Null and empty request_parameter are both left out of the query.
        if(!TextUtils.isEmpty(request_parameter)){
            parameterMap.put("request_parameter", request_parameter);
        }

        // parameterMap is changed in place. Both public callers build a fresh map for every call,
        // so nothing carries over between requests. The store id from settings is sent with every
        // lookup.
        Call<C1ConnectorMatchingUserGroupsResponse> serviceCall = service.getMatchingUserGroups(settings.getStoreId(), parameterMap);
        taskFactory.create(serviceCall, timeProvider, settings, context, callback).executeTask();
    }

    /**
     * This selects the query key in getContentRecommendations: TRACKING gives tracking_id, USER
     * gives user_id (jwt in JWT mode), and CMS gives cms_id.
     */
    public enum IdType {
        TRACKING, USER, CMS
    }

    /**
     * ALL sends no action_type. REALTIME and CAMPAIGN send "realtime" and "campaign".
     */
    public enum ActionType {
        ALL, REALTIME, CAMPAIGN
    }
}
