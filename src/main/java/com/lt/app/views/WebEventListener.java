/*
 * Receiver for page events from the web clients: scroll, load progress, navigation decisions, page
 * start and finish, titles and file-chooser requests.
 */
package com.lt.app.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.webview.WebViewEx;

public interface WebEventListener {
    void onVScroll(int scrollY);

    void onProgressChanged(WebViewEx webView, int progress);

    /**
     * Return true to stop the WebView from loading url itself.
     */
    boolean shouldOverrideUrl(WebViewEx webView, String url);

    void onPageStarted(WebViewEx webView, String url, Bitmap favicon);

    void onReceivedTitle(WebViewEx webView, String title);

    void onPageFinished(WebViewEx webView, String url);

    void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, Intent chooseIntent, String[] accepts);
}
