/*
 * Builds a popup holding an indeterminate progress spinner, sized to wrap it; the caller positions
 * and shows it.
 */
package com.lt.app.helper;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

public class WindowFactory {
    public static PopupWindow create(Activity activity, int ls) {
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        return new PopupWindow(progress, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
