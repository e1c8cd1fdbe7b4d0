package com.prirovan.connector.sdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's ids, sessions and tickets, kept in SharedPreferences so that every ModelContext of
 * the process (and the next start) sees the same values. Keys are the names used with delete().
 */
public class UserModel {

    public static final String PREFERENCES = "com.prirovan.connector.sdk.user";

    public static final String TRACKING_ID = "tracking_id";
    public static final String USER_ID = "user_id";
    public static final String SESSION_ID = "session_id";
    public static final String SESSION_SERVICE_ID = "session_service_id";
    public static final String SERVICE_TICKET = "service_ticket";
    public static final String LOGIN_TICKET = "login_ticket";
    public static final String SERVICE_ID = "service_id";
    public static final String GOOGLE_CLIENT_ID = "google_client_id";
    public static final String JWT = "jwt";

    private final SharedPreferences preferences;

    UserModel(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @SuppressLint("ApplySharedPref")
    public void delete(String... keys) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * Forgets the user, sessions and tickets; anonymous tracking goes on under the same id.
     */
    @SuppressLint("ApplySharedPref")
    public void deleteExceptTrackingId() {
        String trackingId = getTrackingId();
        SharedPreferences.Editor editor = preferences.edit().clear();
        if (trackingId != null) {
            editor.putString(TRACKING_ID, trackingId);
        }
        editor.commit();
    }

    public String getTrackingId() {
        return get(TRACKING_ID);
    }

    public void setTrackingId(String trackingId) {
        set(TRACKING_ID, trackingId);
    }

    public String getUserId() {
        return get(USER_ID);
    }

    public void setUserId(String userId) {
        set(USER_ID, userId);
    }

    /** The global session id. */
    public String getSessionId() {
        return get(SESSION_ID);
    }

    public void setSessionId(String sessionId) {
        set(SESSION_ID, sessionId);
    }

    public String getSessionServiceId() {
        return get(SESSION_SERVICE_ID);
    }

    void setSessionServiceId(String sessionServiceId) {
        set(SESSION_SERVICE_ID, sessionServiceId);
    }

    public String getServiceTicket() {
        return get(SERVICE_TICKET);
    }

    public void setServiceTicket(String serviceTicket) {
        set(SERVICE_TICKET, serviceTicket);
    }

    public String getLoginTicket() {
        return get(LOGIN_TICKET);
    }

    public void setLoginTicket(String loginTicket) {
        set(LOGIN_TICKET, loginTicket);
    }

    public String getServiceId() {
        return get(SERVICE_ID);
    }

    public void setServiceId(String serviceId) {
        set(SERVICE_ID, serviceId);
    }

    public String getGoogleClientId() {
        return get(GOOGLE_CLIENT_ID);
    }

    public void setGoogleClientId(String googleClientId) {
        set(GOOGLE_CLIENT_ID, googleClientId);
    }

    public String getJwt() {
        return get(JWT);
    }

    public void setJwt(String jwt) {
        set(JWT, jwt);
    }

    private String get(String key) {
        return preferences.getString(key, null);
    }

    /** A null value removes the key. */
    @SuppressLint("ApplySharedPref")
    private void set(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).commit();
        } else {
            preferences.edit().putString(key, value).commit();
        }
    }
}
