/*
 * Forwards WebViewClient navigation and page-load events to a WebEventListener, passing the
 * WebViewEx it was built with.
 */
package com.lt.app.views;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.webview.WebViewEx;

public class ViewClient extends WebViewClient {
    private final WebViewEx webView;
    private final WebEventListener listener;

    public ViewClient(WebViewEx webView, WebEventListener listener) {
        this.webView = webView;
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The listener's answer decides: true keeps the WebView from loading the URL itself.
        return listener.shouldOverrideUrl(webView, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        listener.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        listener.onPageFinished(webView, url);
    }
}
