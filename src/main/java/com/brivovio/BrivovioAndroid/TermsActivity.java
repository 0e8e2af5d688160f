/*
 * Shows the terms page in a WebView, loading the "terms" path appended to the server_root string
 * resource. Links tapped inside the page load in the same WebView.
 */
package com.brivovio.BrivovioAndroid;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class TermsActivity extends AppCompatActivity {

    private static final String URL = "terms";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load our UI and engage the user's attention
        setContentView(R.layout.activity_basicweb);

        // get resources
        final String rootURL = BrivovioApplication.getInstance().getResources().getString(R.string.server_root);
        final String specificURL = rootURL + URL;

        WebView webView = (WebView) findViewById(R.id.basic_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every tapped link inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Defers to the default WebViewClient handling, which cancels the load when the
                // certificate check fails.
                super.onReceivedSslError(view, handler, error);
            }
        });

        // load the specified URL on a web view
        webView.loadUrl(specificURL);
    }
}
