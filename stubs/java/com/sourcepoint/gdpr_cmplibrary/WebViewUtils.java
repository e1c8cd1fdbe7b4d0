// Stand-in for Sourcepoint's GDPR consent library: com.sourcepoint.gdpr_cmplibrary.WebViewUtils.
package com.sourcepoint.gdpr_cmplibrary;

import android.webkit.WebView;

import org.json.JSONObject;

public class WebViewUtils {
    private WebViewUtils() {
    }

    /** Hands the consent auth id to the page in the web view, as the cookie authId. */
    public static void setAuthId(String authId, WebView webView) {
        if (authId == null || webView == null) {
            return;
        }
        webView.evaluateJavascript("document.cookie = " + JSONObject.quote("authId=" + authId + "; path=/") + ";", null);
    }
}
