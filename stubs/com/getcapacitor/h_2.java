// Stand-in for the web-view bridge's activity: creates the bridge and shows its WebView.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class h_2 extends Activity {
    private g_2 bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new g_2();
        bridge.k = new WebView(this);
        bridge.o = new s_2(bridge);
        bridge.k.setWebViewClient(bridge.o);
        setContentView(bridge.k);
        bridge.k.loadUrl(bridge.e);
    }

    public g_2 getBridge() {
        return bridge;
    }
}
