/*
 * Forwards WebView progress, title and file-chooser events to a WebEventListener, reporting the
 * WebViewEx given at construction instead of the callback's view.
 */
package com.lt.app.views;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.webview.WebViewEx;

public class ChromeClient extends WebChromeClient {
    private final WebViewEx webView;
    private final WebEventListener listener;

    public ChromeClient(WebViewEx webView, WebEventListener listener) {
        this.webView = webView;
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        listener.onProgressChanged(webView, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        listener.onReceivedTitle(webView, title);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        listener.onShowFileChooser(filePathCallback, params.createIntent(), params.getAcceptTypes());
        return true;
    }
}
