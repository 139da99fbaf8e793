// Stand-in for the bridge's WebViewClient.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class s_2 extends WebViewClient {
    public s_2(g_2 bridge) {
    }
}
