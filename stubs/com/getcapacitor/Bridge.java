// Stand-in for the web-view bridge: its start URL and its WebView, with the view's client.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    /** The start URL, the bridge's own local origin. */
    public String getAppUrl() {
        return "https://localhost";
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }
}
