package com.lt.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.koushikdutta.ion.Ion;
import com.webview.WebViewEx;

import gate.GateServer;
import io2019.dcloud1208.zkq8000.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app against the gate stand-in, which Ion reaches as its proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class GateTest {
    protected GateServer gate;
    protected App app;

    @Before
    public void startGate() throws Exception {
        gate = new GateServer();
        app = (App) RuntimeEnvironment.getApplication();
        // A new Ion for each test: an image load an earlier test left pending would hold later loads of that URL.
        ReflectionHelpers.<Map<?, ?>>getStaticField(Ion.class, "instances").clear();
        // Every Ion request goes through the gate as a proxy, so the configured .test hosts need
        // not resolve.
        Ion.getDefault(app).configure().proxy("127.0.0.1", gate.port());
    }

    @After
    public void stopGate() {
        gate.stop();
    }

    /** Answers this config for the app in place of its file under stubs/gate/apps. */
    protected void serve(String json) {
        gate.apps.put(app.getPackageName(), json);
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 seconds by failing the test.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs posted main-thread work, then sleeps so network threads can
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts WebActivity as the launcher does, or with the intent given, and waits for its first page. */
    protected static WebActivity launch(Intent intent) throws InterruptedException {
        // setup runs create, start and resume.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // Done once any URL has been loaded, not once the page has finished.
        waitFor(() -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadedUrl() != null);
        return activity;
    }

    protected static WebViewEx webView(WebActivity activity) {
        // The web view sits inside the refresh layout; returns null when it is not there yet.
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.swipe_layout);
        for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WebViewEx) return (WebViewEx) layout.getChildAt(i);
        }
        return null;
    }
}
