package com.obnomex.p4p;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view client that hands mail, phone and store links to the apps that open them.
 */
public class P4PWebViewClient extends WebViewClient {

	/** true when url was handed to another app (mailto:, tel:, market:) */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url == null)
			return false;
		Intent intent = null;
		if (url.startsWith("mailto:"))
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		else if (url.startsWith("tel:"))
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		else if (url.startsWith("market:"))
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (intent == null)
			return false;
		try {
			view.getContext().startActivity(intent);
			return true;
		} catch (Exception noAppForIt) {
			return false;
		}
	}
}
