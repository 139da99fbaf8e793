// Stand-in for the web-view bridge's activity: creates the bridge and shows its WebView.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(new WebView(this));
        bridge.setWebViewClient(new BridgeWebViewClient(bridge));
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl(bridge.getAppUrl());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
