/*
 * Tests how App drives its plugins and config: the stats plugin start, the push plugin following
 * bit 0 of f, gate posts for login and payment, identity headers, the hashed device id, ad and
 * feature flags, and a cached client built from meta-data. Every config change goes through fetch,
 * which makes the app ask the gate server again.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.lt.app.c.ApiResponse;
import com.lt.plugin.PluginLifecycle;
import com.lt.plugin.PluginRegistry;
import com.lt.plugin.mta.MtaPlugin;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppPluginTest extends GateTest {
    private Bundle metaData() {
        // The package's own meta-data bundle, mutable, so a test can change it before calling
        // app.onCreate again.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** Drops the held config and fetches the served one. */
    private void fetch(String json) throws InterruptedException {
        serve(json);
        app.clearUser();
        // The one-slot array lets the lambda set a flag that waitFor polls.
        boolean[] done = {false};
        App.fetchUser(config -> done[0] = true);
        waitFor(() -> done[0]);
    }

    @Test
    public void statsPluginStartsWithTheMtaKeyOnly() {
        MtaPlugin stats = (MtaPlugin) PluginRegistry.getStatsPlugin();
        assertEquals("qq-mta-key", stats.appKey);
        // Resetting appKey and emptying the meta-data value shows that the second onCreate skips
        // init when the key is empty.
        stats.appKey = null;
        metaData().putString("QQ_MTA", "");
        app.onCreate();
        assertNull(stats.appKey);
    }

    @Test
    public void pushPluginRunsWhileTheConfigHasBitZero() throws Exception {
        fetch("{\"isOk\":true,\"f\":1}");
        PluginLifecycle push = PluginRegistry.getPushPlugin();
        assertFalse(push.isStopped(app));
        push.stop(app);
        // The next fetch with bit 0 of f set resumes the plugin stopped by hand; f of 0 then stops
        // it.
        fetch("{\"isOk\":true,\"f\":1}");
        assertFalse(push.isStopped(app));
        fetch("{\"isOk\":true,\"f\":0}");
        assertTrue(push.isStopped(app));
    }

    @Test
    public void loginAndPaymentsPostToTheGateAndAreRefused() throws Exception {
        fetch("{\"isOk\":true,\"ltid\":42}");
        // A concurrent list, since callbacks add to it while waitFor reads its size.
        List<Object> answers = new CopyOnWriteArrayList<>();
        app.wxLogin("c0de", (e, text) -> answers.add(text));
        app.aliPay("Book", "o1", new BigDecimal("9.90"), (e, response) -> answers.add(response));
        app.wxPay("Pen", "o2", BigDecimal.ONE, (e, response) -> answers.add(response));
        waitFor(() -> answers.size() == 3);
        // Each fragment must appear in some recorded request: ltid 42 is posted as id, and amounts
        // keep their scale, so 9.90 stays 9.90 while BigDecimal.ONE posts as 1.
        for (String posted : new String[]{"/gate/wxlogin/?", "id=42&code=c0de", "/pay/ali/?", "id=42&title=Book&orderid=o1&amount=9.90",
                "/pay/wx/?", "id=42&title=Pen&orderid=o2&amount=1"}) {
            assertTrue(posted, gate.requests.stream().anyMatch(request -> request.contains(posted)));
        }
        for (Object answer : answers) {
            // Callbacks hand back either a parsed ApiResponse or raw text; in both forms the
            // gate's answer must be a refusal.
            assertTrue(answer instanceof ApiResponse ? !((ApiResponse<?>) answer).isOk : answer.toString().contains("\"isOk\":false"));
        }
    }

    @Test
    public void identityFlagsAdsAndTencent() throws Exception {
        String id = app.getXAppId();
        // Clearing the cached field forces a recompute, which must give the same id.
        ReflectionHelpers.setField(app, "xAppId", null);
        assertEquals(id, app.getXAppId());
        assertEquals(id, app.buildHeaders("http://from.test/").get("x-app"));
        assertEquals("http://from.test/", app.buildHeaders("http://from.test/").get("Referer"));
        assertFalse(app.buildHeaders(null).containsKey("Referer"));
        byte[] seed = (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL)
                .getBytes(StandardCharsets.UTF_8);
        // %032x left-pads the positive BigInteger of the MD5 digest, so a digest starting with a
        // zero byte still yields 32 hex digits.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(seed))), app.getHashedDeviceId());
        // Ads are off at first, on after a plain config, and off again with f of 16 or with x of
        // 2.
        assertFalse(app.shouldShowAds());
        fetch("{\"isOk\":true}");
        assertTrue(app.shouldShowAds());
        fetch("{\"isOk\":true,\"f\":16}");
        assertFalse(app.shouldShowAds());
        fetch("{\"isOk\":true,\"x\":2}");
        assertFalse(App.isFeatureEnabled(20, true));
        assertTrue(App.isFeatureEnabled(1, false));
        assertFalse(app.shouldShowAds());
        // onCreate reads k_x from the prefs, so bit 20 stored there enables feature 20 without a
        // fetch.
        app.getPrefs().edit().putLong("k_x", 1L << 20).apply();
        app.onCreate();
        assertTrue(App.isFeatureEnabled(20, false));
        assertNotNull(app.getTencent());
        // The client is built once and kept; emptying its meta-data value makes the next onCreate
        // leave none.
        assertSame(app.getTencent(), app.getTencent());
        metaData().putString("QQ", "");
        app.onCreate();
        assertNull(app.getTencent());
    }
}
