// Stand-in for the web-view bridge: its start URL, its WebView and that view's client.
package com.getcapacitor;

import android.webkit.WebView;

public class g_2 {
    /** The start URL, the bridge's own local origin. */
    public String e = "https://localhost";
    public WebView k;
    public s_2 o;
}
