package com.obnomex.testing;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView shadow as on a device for a null state: WebView.restoreState(null)
 * restores nothing and returns null there (Robolectric's shadow throws). Fragments restore their
 * web view's state with the bundle they get, which is null on a first start.
 */
@Implements(WebView.class)
public class WebViewStateShadow extends ShadowWebView {
    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
