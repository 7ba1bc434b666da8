/*
 * Checks the first screen: the configured URL loads with the x-app header, a config cached under
 * k_lt is used when the gate is down, and with no cache or an unregistered package a dialog shows
 * the error and dismissing it finishes the activity.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import io2019.dcloud1208.zkq8000.R;

public class LaunchTest extends GateTest {
    @Test
    public void loadsTheConfiguredUrlWithTheAppHeader() throws Exception {
        WebActivity activity = launch(null);
        assertEquals("http://m.zkq8000.test/", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(app.getXAppId(), shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("x-app"));
    }

    @Test
    public void opensTheCachedConfigWhenTheGateIsDown() throws Exception {
        gate.stop();
        // Written before launch so the app finds it once the gate fails to answer.
        app.getPrefs().edit().putString("k_lt", "{\"isOk\":true,\"url\":\"http://cached.test/\"}").apply();
        assertEquals("http://cached.test/", shadowOf(webView(launch(null))).getLastLoadedUrl());
    }

    @Test
    public void showsTheNetworkErrorWhenTheGateIsDownAndNothingIsCached() throws Exception {
        gate.stop();
        assertDialogFinishes(app.getString(R.string.network_error));
    }

    @Test
    public void showsTheGateMessageForAnUnknownPackage() throws Exception {
        // A gate root without app files makes the gate refuse the package with its own message.
        gate.root = new File("target/no-gate");
        assertDialogFinishes("This app is not registered: " + app.getPackageName());
    }

    private void assertDialogFinishes(String message) throws Exception {
        // Built without launch, which would wait for a page that never loads here.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        waitFor(activity::isFinishing);
    }
}
