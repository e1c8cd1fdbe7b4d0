package com.prirovan.connector.sdk.remoting;

/**
 * The routes and header names of the C1 API (C1Service, below the API base URL) and the CIP API
 * (C1CipService, below the CIP base URL). Paths are relative to the base URL; {name} is a path
 * parameter. The *Jwt calls use the same routes as their session variants: the session travels
 * in HEADER_SESSION, the token in the Authorization header that ApiRequestInterceptor adds.
 */
public final class C1ServicePaths {

    private C1ServicePaths() {
    }

    // headers
    public static final String HEADER_SESSION = "X-C1-Session";
    public static final String HEADER_GLOBAL_SESSION = "X-C1-Global-Session";
    public static final String HEADER_SERVICE_SESSION = "X-C1-Service-Session";
    public static final String HEADER_SERVICE_TICKET = "X-C1-Service-Ticket";
    public static final String HEADER_LOGIN_TICKET = "X-C1-Login-Ticket";
    public static final String HEADER_TRACKING_ID = "X-C1-Tracking-Id";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    /** Sent by the API with a JSON web token; from then on the connector runs in JWT mode. */
    public static final String HEADER_JWT = "X-C1-JWT";
    public static final String HEADER_CLIENT_KEY = "X-C1-Client-Key";
    public static final String HEADER_TIMESTAMP = "X-C1-Timestamp";
    public static final String HEADER_SIGNATURE = "X-C1-Signature";

    // auth
    public static final String AUTH_GLOBAL_SESSION = "auth/global-session";
    public static final String AUTH_SERVICE_SESSION = "auth/service-session";
    public static final String AUTH_SERVICE_SESSION_ID = "auth/service-session/{service_id}";
    public static final String AUTH_SERVICE_TICKET = "auth/service-ticket";
    public static final String AUTH_LOGIN_TICKET = "auth/login-ticket";
    public static final String AUTH_OAUTH = "auth/oauth";

    // external SSO
    public static final String SSO_GLOBAL_SESSION = "externalsso/global-session";
    public static final String SSO_SERVICE_SESSION = "externalsso/service-session";
    public static final String SSO_SERVICE_SESSION_ID = "externalsso/service-session/{service_id}";

    // tracking
    public static final String TRACKING_ID = "tracking/id";
    public static final String TRACKING_DEVICE = "tracking/{service_id}/device";
    public static final String TRACKING_DEVICE_ID = "tracking/{service_id}/device/{tracking_id}";
    public static final String TRACKING_EVENTS = "tracking/{tracking_id}/events";
    public static final String TRACKING_ENTITLEMENTS = "tracking/{tracking_id}/entitlements";
    public static final String TRACKING_PROPERTY = "tracking/{tracking_id}/property";
    public static final String TRACKING_PROPERTY_NAME = "tracking/{tracking_id}/property/{property_name}";

    // documents and offers
    public static final String USER_GROUP_ACTIONS = "usergroups/{store_id}/actions";
    public static final String RECOMMENDATIONS = "recommendations";
    public static final String OFFERS = "offers";

    // the user of the session
    public static final String USER_REGISTER = "user/register";
    public static final String USER_ENTITLEMENTS = "user/entitlements";
    public static final String USER_LOGIN = "user/login";
    public static final String USER_LOGIN_NAME = "user/login/name";
    public static final String USER_LOGIN_ALIAS = "user/login/alias";
    public static final String USER_LOGIN_PASSWORD = "user/login/password";
    public static final String USER_ACCOUNT = "user/account";
    public static final String USER_ACCOUNT_STATE = "user/account/state";
    public static final String USER_ACCOUNT_STATE_LOCKED = "user/account/state/locked";
    public static final String USER_ACCOUNT_STATE_UNLOCKED = "user/account/state/unlocked";
    public static final String USER_ACCOUNT_STATE_INACTIVE = "user/account/state/inactive";
    public static final String USER_ACCOUNT_STATE_ACTIVE = "user/account/state/active";
    public static final String USER_SERVICE_STATE = "user/account/service/{session_service_id}/state";
    public static final String USER_SERVICE_STATE_LOCKED = "user/account/service/{session_service_id}/state/locked";
    public static final String USER_SERVICE_STATE_UNLOCKED = "user/account/service/{session_service_id}/state/unlocked";
    public static final String USER_SERVICE_STATE_INACTIVE = "user/account/service/{session_service_id}/state/inactive";
    public static final String USER_SERVICE_STATE_ACTIVE = "user/account/service/{session_service_id}/state/active";
    public static final String USER_MASTERDATA = "user/masterdata";
    public static final String USER_MASTERDATA_KEY = "user/masterdata/{key}";
    public static final String USER_OPTINS = "user/optins";
    public static final String USER_CONTRACTORS = "user/contractors";
    public static final String USER_CONTRACTOR = "user/contractors/{contractor_id}";

    // a user by id
    public static final String USERS_ID = "users/{user_id}";
    public static final String USERS_PROPERTY = "users/{user_id}/property";
    public static final String USERS_PROPERTIES = "users/{user_id}/properties";
    public static final String USERS_PROPERTY_NAME = "users/{user_id}/property/{property_name}";
    public static final String USERS_BOOKMARK = "users/{user_id}/bookmark/{document_id}";
    public static final String USERS_BOOKMARK_ID = "users/{user_id}/bookmark/{document_id}/{bookmark_id}";
    public static final String USERS_BOOKMARKS = "users/{user_id}/bookmarks";
    public static final String USERS_READ_DOCUMENTS = "users/{user_id}/read-documents";

    // CIP
    public static final String CIP_PURCHASE_REGISTER = "purchase/register";
    public static final String CIP_PURCHASE_ASSIGN = "purchase/assign";
    public static final String CIP_INAPP_OFFERS = "inappoffers";
}
