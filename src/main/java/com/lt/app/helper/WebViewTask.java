/*
 * Runs a task against a WebView once it is attached to a window: at once if already attached,
 * otherwise on the first attach.
 */
package com.lt.app.helper;

import android.view.View;

import com.webview.WebViewEx;

public class WebViewTask {
    public interface Task {
        void run();
    }

    public static void runOrNow(final Task task, WebViewEx webView) {
        if (webView.isAttachedToWindow()) {
            task.run();
            return;
        }
        webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removing the listener first makes the task run once, even if the view is
                // attached again later.
                v.removeOnAttachStateChangeListener(this);
                task.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
