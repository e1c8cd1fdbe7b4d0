package com.obnomex.p4p;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A plain in-app browser: shows the page of EXTRA_URL in a web view. attachAsLinkHandler makes
 * it open the links tapped in another web view.
 */
public class InappBrowserActivity extends P4PActivity {

	public static final String EXTRA_URL = "inappBrowserUrl";
	public static final String EXTRA_TITLE = "inappBrowserTitle";

	protected WebView mWebView;

	/**
	 * Links tapped in webView open in this browser (mail, phone and store links in their apps).
	 *
	 * @param title   the browser's title, null for the page's own
	 * @param newTask start the browser in a new task (for web views outside an activity's task)
	 */
	public static void attachAsLinkHandler(WebView webView, final String title, final boolean newTask) {
		if (webView == null)
			return;
		webView.setWebViewClient(new P4PWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (super.shouldOverrideUrlLoading(view, url))
					return true;
				if (url == null || !(url.startsWith("http://") || url.startsWith("https://")))
					return false;
				open(view.getContext(), url, title, newTask);
				return true;
			}
		});
	}

	public static void open(Context ctx, String url, String title, boolean newTask) {
		Intent intent = new Intent(ctx, InappBrowserActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_TITLE, title);
		if (newTask)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.setWebViewClient(new P4PWebViewClient());
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (title != null)
			setTitle(title);
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url != null)
			mWebView.loadUrl(url);
		else
			finish();
	}

	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack())
			mWebView.goBack();
		else
			super.onBackPressed();
	}
}
