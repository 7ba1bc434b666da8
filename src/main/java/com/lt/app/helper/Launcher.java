/*
 * Adds a home-screen shortcut to WebActivity only the first time, by sending the launcher's
 * INSTALL_SHORTCUT broadcast with the app name and icon. The k_shortcut preference records that it
 * was sent.
 */
package com.lt.app.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lt.app.App;
import com.lt.app.WebActivity;

public class Launcher {
    public static void launch(Context context) {
        SharedPreferences prefs = App.getInstance().getPrefs();
        if (prefs.getBoolean("k_shortcut", false)) {
            return;
        }
        Intent launch = new Intent(context, WebActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        context.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, App.getInstance().getAppName())
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon)));
        // Marked done after sending, whether or not the launcher created the shortcut, so later
        // calls return at once.
        prefs.edit().putBoolean("k_shortcut", true).apply();
    }
}
