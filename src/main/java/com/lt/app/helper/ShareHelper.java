/*
 * Sends a page title and URL as plain text through ACTION_SEND, using the WebView's current title
 * and URL when either is null; chooser wraps the intent in a system chooser.
 */
package com.lt.app.helper;

import android.content.Intent;

import com.webview.WebViewEx;

public class ShareHelper {
    public static void share(int target, WebViewEx webView, String title, String url, boolean chooser) {
        if (title == null) title = webView.getTitle();
        if (url == null) url = webView.getUrl();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, title + " " + url);
        webView.getContext().startActivity(chooser ? Intent.createChooser(intent, title) : intent);
    }
}
