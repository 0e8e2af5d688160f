package com.brivovio.BrivovioAndroid;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the Brivovio privacy policy in a WebView.
 */
public class PrivacyActivity extends AppCompatActivity {
    private final static String URL = "privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basicweb);

        // Build the privacy page url from the server root.
        String baseContentDir = BrivovioApplication.getInstance().getResources().getString(R.string.server_root);
        // The root is joined with no separator, so server_root must end in a slash, e.g. a root
        // ending in "/" plus "privacy".
        String targetUrl = baseContentDir + URL;

        // Load the privacy policy into a web view.
        WebView webView = (WebView) findViewById(R.id.basic_webview);
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // By default, page launches in separate browser. This forces in-app loading.
                view.loadUrl(url);
                // Returning true after loading the url ourselves keeps every link inside this
                // WebView.
                return true;
            }

            // Delegating to super keeps the default behaviour, which cancels the load on any SSL
            // error.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Default handling cancels the load on SSL errors.
                super.onReceivedSslError(view, handler, error);
            }
        };

        webView.setWebViewClient(client);
        webView.loadUrl(targetUrl);
    }
}
