package com.obnomex.baseapp.view;

import android.webkit.JavascriptInterface;

import com.obnomex.baseapp.events.EventCloseInAppOnlineWeb;
import com.obnomex.baseapp.events.EventMakePurchase;
import com.obnomex.baseapp.events.EventOnlineConsentUpdate;
import com.obnomex.baseapp.events.EventOnlineLogout;
import com.obnomex.baseapp.events.EventOnlineLogoutStart;
import com.obnomex.baseapp.events.EventOnlineRegister;
import com.obnomex.baseapp.logic.SSOManager;
import com.obnomex.baseapp.logic.WebBookmarksManager;
import com.obnomex.baseapp.model.WebShare;
import com.obnomex.events.EV;

import org.json.JSONObject;

/**
 * The bridge that online pages call as "appInterface": appInterface.postMessage('{"event":...}').
 * Each page event becomes the app's event or call; unknown events and malformed JSON are dropped.
 * Pages call it on the web view's bridge thread; EV delivers on the main thread.
 */
public class OnlineWebInterface {

    public static final String TAG = OnlineWebInterface.class.getSimpleName();

    public static final String KEY_EVENT = "event";

    /** {"event":"register","message":text,"sso_id":id}: registration done, purchases go to the new account. */
    public static final String EVENT_REGISTER = "register";
    /** {"event":"login","session_id":id}: the login page's session, checked by SSOManager. */
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_LOGOUT_START = "logout_start";
    /** {"event":"logout","close_view":bool} */
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_CONSENT_UPDATE = "consent_update";
    /** {"event":"close","message":text,"start_section":SECTION_TYPES name}, both optional. */
    public static final String EVENT_CLOSE = "close";
    /** {"event":"purchase","product_id":id} */
    public static final String EVENT_PURCHASE = "purchase";
    /** {"event":"share","url":url,"title":title} */
    public static final String EVENT_SHARE = "share";
    /** {"event":"add_bookmark","id":uid} and {"event":"remove_bookmark","id":uid} */
    public static final String EVENT_ADD_BOOKMARK = "add_bookmark";
    public static final String EVENT_REMOVE_BOOKMARK = "remove_bookmark";

    public OnlineWebInterface() {
    }

    @JavascriptInterface
    public void postMessage(String jsonParams) {
        if (jsonParams == null || jsonParams.isEmpty()) {
            return;
        }
        try {
            JSONObject jo = new JSONObject(jsonParams);
            String event = jo.optString(KEY_EVENT);
            if (EVENT_REGISTER.equalsIgnoreCase(event)) {
                EV.post(EventOnlineRegister.EV_NAME, new EventOnlineRegister(jo.optString("message"), jo.optString("sso_id")));
            } else if (EVENT_LOGIN.equalsIgnoreCase(event)) {
                String sessionId = jo.optString("session_id");
                if (!sessionId.isEmpty()) {
                    SSOManager.INSTANCE.login(sessionId, SSOManager.LOGIN_TYPE.INTERNAL);
                }
            } else if (EVENT_LOGOUT_START.equalsIgnoreCase(event)) {
                EV.post(EventOnlineLogoutStart.EV_NAME, new EventOnlineLogoutStart());
            } else if (EVENT_LOGOUT.equalsIgnoreCase(event)) {
                EV.post(EventOnlineLogout.EV_NAME, new EventOnlineLogout(jo.optBoolean("close_view")));
            } else if (EVENT_CONSENT_UPDATE.equalsIgnoreCase(event)) {
                EV.post(EventOnlineConsentUpdate.EV_NAME, new EventOnlineConsentUpdate());
            } else if (EVENT_CLOSE.equalsIgnoreCase(event)) {
                String section = jo.optString("start_section");
                SECTION_TYPES sectionType = null;
                if (!section.isEmpty()) {
                    try {
                        sectionType = SECTION_TYPES.valueOf(section);
                    } catch (IllegalArgumentException e) {
                        // an unknown section closes without a start section
                    }
                }
                EV.post(EventCloseInAppOnlineWeb.EV_NAME, sectionType == null
                        ? new EventCloseInAppOnlineWeb(jo.optString("message"))
                        : new EventCloseInAppOnlineWeb(jo.optString("message"), 0, sectionType));
            } else if (EVENT_PURCHASE.equalsIgnoreCase(event)) {
                EV.post(EventMakePurchase.EV_NAME, new EventMakePurchase(jo.getString("product_id")));
            } else if (EVENT_SHARE.equalsIgnoreCase(event)) {
                EV.post("evEventOnlineShare", new WebShare(jo.getString("url"), jo.optString("title")));
            } else if (EVENT_ADD_BOOKMARK.equalsIgnoreCase(event)) {
                WebBookmarksManager.INSTANCE.addBookmark(jo.getLong("id"));
            } else if (EVENT_REMOVE_BOOKMARK.equalsIgnoreCase(event)) {
                WebBookmarksManager.INSTANCE.removeBookmark(jo.getLong("id"));
            }
        } catch (Exception e) {
            // a page message without its fields is dropped
        }
    }
}
