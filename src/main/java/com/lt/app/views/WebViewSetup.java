/*
 * Turns on JavaScript, DOM storage and file access for a WebView and hides its zoom controls.
 */
package com.lt.app.views;

import android.webkit.WebSettings;

import com.lt.app.model.AppConfig;
import com.webview.WebViewEx;

public class WebViewSetup {
    public static void setup(WebViewEx webView, AppConfig config) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
    }
}
