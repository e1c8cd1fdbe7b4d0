package com.obnomex.pdf;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4plib.R;

/**
 * Shows an HTML5 item of an issue (a page of its own, local or on the web) full screen.
 */
public class PdfHTML5Activity extends AppCompatActivity {

    public static final String EXTRA_URL = "PDF_HTML5_URL";

    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            finish();
            return;
        }
        setContentView(R.layout.pdf_html5_activity);
        mWebView = findViewById(R.id.pdfHtml5WebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
