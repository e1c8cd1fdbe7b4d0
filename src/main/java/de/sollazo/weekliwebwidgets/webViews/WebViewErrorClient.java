package de.sollazo.weekliwebwidgets.webViews;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebViewErrorClient extends WebViewClient
{

    final WISWebView owner;

    WebViewErrorClient(WISWebView owner)
    {

        this.owner = owner;

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {

        // Reload URL with empty string to remove the message from the web view

        owner.webView.loadUrl("");

    }
}
