/*
 * Base activity that switches to the fullscreen theme when the manifest flag is set and routes
 * plugin feature checks to the app's cached bitmask.
 */
package com.lt.app;

import android.os.Bundle;

import io2019.dcloud1208.zkq8000.R;

import com.lt.plugin.PluginActivity;

public class BaseActivity extends PluginActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(App.getInstance().isFullscreen()) {
            setTheme(R.style.AppTheme_FullScreen);
        }
    }

    @Override
    public boolean isFeatureEnabled(int featureId, boolean defValue) {
        return App.isFeatureEnabled(featureId, defValue);
    }
}
