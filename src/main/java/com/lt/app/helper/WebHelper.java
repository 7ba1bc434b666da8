/*
 * Bridges page JavaScript to the hosting activity's NavBarListener. create registers a helper as
 * the JavaScript object lt. Each exposed setter is posted to the UI thread and applied there.
 */
package com.lt.app.helper;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.webview.WebViewEx;

public class WebHelper {
    private final Activity activity;

    private WebHelper(Activity activity) {
        this.activity = activity;
    }

    public static WebHelper create(WebViewEx webView) {
        // The WebView's context must be an Activity, and that activity must implement
        // NavBarListener, or the casts fail.
        WebHelper helper = new WebHelper((Activity) webView.getContext());
        webView.addJavascriptInterface(helper, "lt");
        return helper;
    }

    /**
     * JavaScript interface calls arrive off the UI thread, so view changes are posted to it. The
     * codes are 0 for the nav bar, 1 for share, 2 for more, and anything else for refresh.
     */
    private void run(final int setter, final boolean value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NavBarListener listener = (NavBarListener) activity;
                switch (setter) {
                case 0: listener.setNavBarVisible(value); break;
                case 1: listener.setShareVisible(value); break;
                case 2: listener.setMoreVisible(value); break;
                default: listener.setRefreshEnabled(value); break;
                }
            }
        });
    }

    @JavascriptInterface
    public void setNavBarVisible(boolean visible) {
        run(0, visible);
    }

    @JavascriptInterface
    public void setShareVisible(boolean visible) {
        run(1, visible);
    }

    @JavascriptInterface
    public void setMoreVisible(boolean visible) {
        run(2, visible);
    }

    @JavascriptInterface
    public void setRefreshEnabled(boolean enabled) {
        run(3, enabled);
    }
}
