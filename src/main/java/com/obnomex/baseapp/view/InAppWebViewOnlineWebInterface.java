/*
 * Handles JavaScript messages from an in-app web page: a JSON message whose "event" field equals
 * "move_purchases", in any case, runs SSOManager's purchase restore and posts an
 * EventCloseInAppOnlineWeb with the restore-done message, while any other message goes to the
 * inherited OnlineWebInterface handling.
 */
package com.obnomex.baseapp.view;

import android.webkit.JavascriptInterface;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.events.EventCloseInAppOnlineWeb;
import com.obnomex.baseapp.logic.SSOManager;
import com.obnomex.events.EV;

import org.json.JSONObject;

public class InAppWebViewOnlineWebInterface extends OnlineWebInterface {

	public static final String TAG = InAppWebViewOnlineWebInterface.class.getSimpleName();

    @Override
    @JavascriptInterface
    public void postMessage(String params) {
        String KEY_EVENT = "event";

        // Null or empty params are ignored and never reach the parent handler.
        if (params != null && params.length() != 0) {
			try {
				JSONObject jo = new JSONObject(params);
				String event = jo.optString(KEY_EVENT);
				if("move_purchases".equalsIgnoreCase(event)) {
					SSOManager.INSTANCE.restoreGPPurchases();
					// use default msg
					EV.post(EventCloseInAppOnlineWeb.EV_NAME,new EventCloseInAppOnlineWeb(R.string.burger_menu_storage_restore_purchases_done_msg));
				} else {
					super.postMessage(params);
				}
			} catch (Exception ex) {
			}
        }
        
    }
}
