/*
 * Full-screen splash dialog shown while the app configuration loads. Each onStart asks
 * App.fetchUser for the config and forwards the result to the registered callback. The dialog
 * closes itself only when that config reports success.
 */
package com.lt.app.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lt.app.App;
import com.lt.app.model.AppConfig;

import io2019.dcloud1208.zkq8000.R;

public class SplashLoader extends DialogFragment {
    private App.ConfigCallback callback;

    public void setCallback(App.ConfigCallback callback) {
        this.callback = callback;
    }

    public boolean isShowing() {
        // False before the dialog exists or after it is gone.
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar and a light theme for a full-screen splash.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        App.fetchUser(new App.ConfigCallback() {
            @Override
            public void onConfigLoaded(AppConfig config) {
                if (callback != null) callback.onConfigLoaded(config);
                // A failed or null config keeps the splash up; state-loss dismissal avoids an
                // exception if the result arrives after state was saved.
                if (config != null && config.isOk && isShowing()) dismissAllowingStateLoss();
            }
        });
    }
}
