// Stand-in for Capacitor's BridgeActivity (the real one needs AndroidX, which these machines can't
// fetch): a WebView with JavaScript on, as the screen, loading the app's page.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/public/index.html");
        bridge = new Bridge(webView);
    }
}
