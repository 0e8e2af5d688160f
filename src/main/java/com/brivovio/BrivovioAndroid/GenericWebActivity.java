/*
 * Shows a server page in a WebView whose JavaScript is enabled. The path from the intent gets a
 * trailing slash and the server root in front of it, and an optional "Token" authorization header
 * is built from the current user. That header is attached only when a URL's scheme, host and port
 * match the server root, both for the first load and for every link followed inside the view.
 */
package com.brivovio.BrivovioAndroid;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class GenericWebActivity extends AppCompatActivity {
    public static final String URL_KEY = "webURL";
    public static final String AUTHORIZATION_HEADER_INCLUDE_KEY = "authorizationHeader";

    private static final String AUTHORIZATION_HEADER_KEY = "Authorization";
    private static final String AUTHORIZATION_TYPE = "Token";

    private boolean includeAuthorizationHeader;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generic_web);

        // Get extras from Intent
        includeAuthorizationHeader = getIntent().getBooleanExtra(AUTHORIZATION_HEADER_INCLUDE_KEY, false);
        // The intent must carry URL_KEY; without it url is null and the endsWith call below
        // throws.
        url = getIntent().getStringExtra(URL_KEY);
        if (!url.endsWith("/")) {
            // For example "courses/12" becomes "courses/12/"; a path already ending in "/" is left
            // unchanged.
            url += "/";
        }

        // Build full URL from provide path
        final String fullUrl = String.format("%s%s", getString(R.string.server_root), url);

        // Add authorization header if desired
        final Map<String, String> httpHeaders = new HashMap<>();
        if (includeAuthorizationHeader) {
            // The header value has the form "Token <authToken>"; getUser_2 may read the user from
            // storage here.
            httpHeaders.put(AUTHORIZATION_HEADER_KEY, String.format("%s %s", AUTHORIZATION_TYPE, BrivovioApplication.getInstance().getUser_2().getAuthToken()));
        }

        // Load URL
        final WebView webView = (WebView) findViewById(R.id.generic_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isServerUrl(url)) {
                    view.loadUrl(url, httpHeaders);
                } else {
                    view.loadUrl(url);
                }
                // Returning true means the WebView does not load the link itself, so every
                // navigation goes through the loadUrl calls above and server pages get the headers
                // again.
                return true;
            }
        });
        if (isServerUrl(fullUrl)) {
            webView.loadUrl(fullUrl, httpHeaders);
        } else {
            webView.loadUrl(fullUrl);
        }
    }

    private boolean isServerUrl(String target) {
        if (target == null) {
            return false;
        }
        final Uri server = Uri.parse(getString(R.string.server_root));
        final Uri uri = Uri.parse(target);
        return server.getHost() != null
                && server.getHost().equalsIgnoreCase(uri.getHost())
                && server.getScheme() != null
                && server.getScheme().equalsIgnoreCase(uri.getScheme())
                && server.getPort() == uri.getPort();
    }
}
