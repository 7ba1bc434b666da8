/*
 * WebView subclass with helpers for evaluating script without the javascript: scheme, building a
 * layered user agent, reporting vertical scrolls to one listener and reducing a hit test to its
 * type.
 */
package com.webview;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewEx extends WebView {
    private VScrollListener scrollListener;

    public WebViewEx(Context context) {
        super(context);
    }

    public WebViewEx getViewEx() {
        return this;
    }

    public void evalJs(String js) {
        // evaluateJavascript takes bare script, so a leading javascript: scheme is dropped; js
        // must not be null, or startsWith throws.
        if (js.startsWith("javascript:")) {
            js = js.substring("javascript:".length());
        }
        evaluateJavascript(js, null);
    }

    public void setUserAgent(String appUa, String ua, String uaExt) {
        WebSettings settings = getSettings();
        // An empty ua keeps the current agent; the result is base, then uaExt, then appUa, so
        // appUa always ends the string.
        String agent = TextUtils.isEmpty(ua) ? settings.getUserAgentString() : ua;
        if (!TextUtils.isEmpty(uaExt)) {
            agent += uaExt;
        }
        settings.setUserAgentString(agent + appUa);
    }

    public void setVScrollListener(VScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only vertical moves reach the listener; a purely horizontal scroll leaves t equal to
        // oldt and is ignored.
        if (scrollListener != null && t != oldt) {
            scrollListener.onScroll(t);
        }
    }

    public LTHitTestResult getLTHitTestResult() {
        HitTestResult result = getHitTestResult();
        // Only the type is copied; the hit's extra data is not kept.
        return result == null ? null : new LTHitTestResult(result.getType());
    }

    public static class LTHitTestResult {
        private final int type;

        LTHitTestResult(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
