/*
 * Static helpers that route URLs either to the in-app WebActivity or to an external handler, plus
 * a simple message dialog and a WebView factory. openUrl picks the route from the browser flag and
 * whether the URL is http or https.
 */
package com.lt.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;

import com.webview.WebViewEx;

public class Navigator {
    /**
     * Starts WebActivity for any URL, without checking its scheme or passing a referer.
     */
    public static void open(Context context, String url) {
        context.startActivity(new Intent(context, WebActivity.class).setData(Uri.parse(url)));
    }

    public static void openUrl(Activity activity, String url) {
        openUrl(activity, url, null, false);
    }

    public static void openUrl(Activity activity, String url, String referer, boolean browser) {
        // Forced-browser and non-web schemes go to whatever app handles ACTION_VIEW; if none does,
        // the error is only printed.
        if (browser || !isHttpUrl(url)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return;
        }
        // The referer, possibly null, travels to WebActivity as an extra.
        activity.startActivity(new Intent(activity, WebActivity.class).setData(Uri.parse(url))
                .putExtra("com.lt.app.k_referer", referer));
    }

    /**
     * OK has no click handler of its own, so it only closes the dialog, which then fires the
     * dismiss listener.
     */
    public static void showDialog(Context context, String title, String msg, DialogInterface.OnDismissListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).setOnDismissListener(listener).show();
    }

    public static WebViewEx createWebView(Activity activity) {
        return new WebViewEx(activity);
    }

    public static boolean isHttpUrl(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }
}
