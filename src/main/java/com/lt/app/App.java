/*
 * Application singleton that loads a remote configuration, caches it in shared preferences and
 * offers helpers used across the app. onCreate stores the instance, restores the cached feature
 * bitmask and reads manifest metadata, and the static accessors depend on it having run. fetchUser
 * returns the in-memory config if it is valid; otherwise it requests the config from a gate
 * endpoint and falls back to the last saved JSON on failure. It then updates the push plugin and
 * notifies callbacks. Request helpers build URLs through buildUrl and post the current config's
 * ltid, or "0" when none is loaded.
 */
package com.lt.app;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lt.app.c.AliPayOrder;
import com.lt.app.c.ApiResponse;
import com.lt.app.c.WxPayOrder;
import com.lt.app.model.AppConfig;
import com.lt.plugin.PluginLifecycle;
import com.lt.plugin.PluginRegistry;
import com.lt.plugin.StatsPlugin;
import com.tencent.tauth.Tencent;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class App extends Application {
    private static App instance;
    public static String userAgent = " LT-APP/16";

    private AppConfig currentUser = null;
    /**
     * Notified once after the next completed load, then set to null so it cannot fire twice.
     */
    private ConfigCallback pendingUserCallback;

    private int versionCode;
    private String appName;
    private String packageName;
    private String jpushAppKey;
    private String qqMtaId;
    private String qqAppId;
    private String weixinAppId;
    private String basicConfig;
    private String fullscreenFlag;
    private boolean pluginStarted = false;

    private Tencent tencent = null;
    private String deviceId = null;
    private String xAppId = null;
    /**
     * Feature bitmask from the server config's x field, persisted under "k_x"; zero means no flags
     * are known, so isFeatureEnabled returns the caller's defaults.
     */
    private long cachedX;



    /**
     * Once a mask is loaded, bit featureId alone decides the answer; e.g. featureId 20 tests
     * 1L<<20. While the mask is 0 the default is returned. featureId must be below 64, because
     * Java masks long shift counts to six bits, so 64 would test bit 0.
     */
    public static boolean isFeatureEnabled(int featureId, boolean defValue) {
        if(getInstance().cachedX != 0) {
            long flag = 1L << featureId;
            defValue = (getInstance().cachedX & flag) == flag;
        }
        return defValue;
    }


    /**
     * Every header map carries the persistent install id under x-app; Referer is added only when
     * non-empty.
     */
    public Map<String, String> buildHeaders(String referer) {
        Map<String, String> headers =new HashMap<>();
        headers.put("x-app", getXAppId());
        if(!TextUtils.isEmpty(referer)) headers.put("Referer", referer);
        return headers;
    }

    /**
     * Returns null when the in-memory config is valid and answers synchronously. Otherwise it
     * returns the pending Ion future and answers from its callback, possibly with a null config if
     * the request failed and nothing was ever saved.
     */
    private Future<AppConfig> loadUser(final ConfigCallback pendingCallback) {
        if(currentUser != null && currentUser.isValid()) {
            if(pendingCallback != null) pendingCallback.onConfigLoaded(currentUser);
            if(pendingUserCallback != null) {
                pendingUserCallback.onConfigLoaded(currentUser);
                pendingUserCallback = null;
            }
            return null;
        } else {
            String url = buildUrl("gate/android/");
            return Ion.with(App.this).load(url)
                    .setTimeout(15000)
                    .as(AppConfig.class)
                    .setCallback(new FutureCallback<AppConfig>() {
                        @Override
                        public void onCompleted(Exception e, AppConfig result) {
                            // On failure the saved JSON is used only when nothing is in memory, so
                            // a config already present is kept.
                            if(e != null) {
                                e.printStackTrace();
                                if(currentUser == null) {
                                    String text = getPrefs().getString("k_lt", null);
                                    if(text != null) {
                                        currentUser = new Gson().fromJson(text, AppConfig.class);
                                    }
                                }
                            } else if(result != null) {
                                // The mask is taken from the fresh result and saved together with
                                // the config, so the next onCreate restores it before any request.
                                cachedX = result.x;
                                // __t is stamped with the fetch time before serializing, so the
                                // stored copy carries it as well.
                                result.__t = System.currentTimeMillis();
                                String text = new Gson().toJson(result);
                                getPrefs().edit().putString("k_lt", text).putLong("k_x", cachedX).apply();
                                currentUser = result;
                            }
                            // onLoaded runs for both fresh and fallback configs before the plugins
                            // and callbacks see them.
                            if(currentUser != null) {
                                currentUser.onLoaded();
                            }
                            updatePluginState();
                            if(pendingCallback != null) pendingCallback.onConfigLoaded(currentUser);
                            if(pendingUserCallback != null) {
                                pendingUserCallback.onConfigLoaded(currentUser);
                                pendingUserCallback = null;
                            }
                            Log.d("LTeng", "sendBroadcast");
                        }
                    });
        }
    }
    /**
     * Reads instance directly, so calling this before onCreate throws NullPointerException.
     */
    public static AppConfig getConfig() {
        return instance.currentUser;
    }
    public static Future<AppConfig> fetchUser(ConfigCallback callback) {
        return instance.loadUser(callback);
    }
    public static String getResString(int id) {
        return instance.getString(id);
    }

    public boolean isLoggedIn() {
        return currentUser != null;
    }
    /**
     * Ads show only when bit 20 is set (or no mask is cached), a config is loaded, and that config
     * lacks feature 4.
     */
    public boolean shouldShowAds() {
        return isFeatureEnabled(20, true) && currentUser != null && !currentUser.hasFeature(4);
    }

    /**
     * Dropping the config makes the next fetchUser go to the network.
     */
    public void clearUser() {
        currentUser = null;
        pendingUserCallback = null;
    }

    public static App getInstance() {
        return instance;
    }
    public int getVersionCode() {
        return instance.versionCode;
    }
    public String getAppName() {
        return appName;
    }
    public String getAppPackage() {
        return packageName;
    }
    public boolean hasBasicConfig() {
        return !TextUtils.isEmpty(basicConfig);
    }
    public boolean isFullscreen() {
        return !TextUtils.isEmpty(fullscreenFlag);
    }
    public String getWeixinAppId() {return weixinAppId;}
    public String getQqAppId() {return qqAppId;}

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Restoring the mask first lets the isFeatureEnabled check below, and any later caller,
        // use the last server flags before any network call.
        cachedX = getPrefs().getLong("k_x", 0);
        try {
            packageName = getPackageName();
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
            // The version code is appended to the user agent; e.g. versionCode 7 gives "
            // LT-APP/16/7".
            userAgent = " LT-APP/16/" + versionCode;
            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // If the manifest has no metadata bundle, metaData is null, the resulting exception is
            // caught below, and these fields stay null.
            Bundle metaData = ai.metaData;
            appName = String.valueOf(metaData.get("APP_NAME"));
            jpushAppKey = String.valueOf(metaData.get("JPUSH"));
            qqAppId = String.valueOf(metaData.get("QQ"));
            qqMtaId =  String.valueOf(metaData.get("QQ_MTA"));
            weixinAppId= String.valueOf(metaData.get("WEIXIN"));
            basicConfig= String.valueOf(metaData.get("BAISC"));
            fullscreenFlag= String.valueOf(metaData.get("FULLSCREEN"));

            // The stats plugin starts only with an id, and only while bit 35 is set or no mask is
            // cached.
            if(!TextUtils.isEmpty(qqMtaId) && isFeatureEnabled(35, true)) {
                StatsPlugin plugin = PluginRegistry.getStatsPlugin();
                if (plugin != null) {
                    plugin.init(this, qqMtaId);
                }
            }


        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        super.registerComponentCallbacks(callback);
    }

    /**
     * All persisted keys (k_lt, k_x, k_xapp) share this private preferences file.
     */
    public SharedPreferences getPrefs() {
        return getInstance().getSharedPreferences("LT-APP", MODE_PRIVATE);
    }

    /**
     * The base address is built from the constant below by replacing and stripping characters and
     * then Base64-decoding it. The given path is appended, followed by the fixed protocol value
     * 16, the package name and the version code as query parameters.
     */
    public String buildUrl(String urlWithoutParams) {
        String key ="aH3R9c3Do3vL323d3hd3GUu3dXB3pbjE31O3C53jb3293v".replaceAll("9", "0").replaceAll("3","");
        String baseUrl = new String(Base64.decode(key, Base64.DEFAULT));
        return Uri.parse(baseUrl+urlWithoutParams)
                .buildUpon()
                .appendQueryParameter("__v", "16")
                .appendQueryParameter("__k", packageName)
                .appendQueryParameter("v", String.valueOf(versionCode))
                .build().toString();
    }

    /**
     * Computed once per process by hashing ANDROID_ID concatenated with Build.SERIAL, then cached
     * in deviceId.
     */
    public String getHashedDeviceId() {
        if(deviceId == null) {
            String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
                    +Build.SERIAL;
            deviceId = HashUtil.hash(uuid);
        }
        return deviceId;
    }

    /**
     * A random UUID is generated on first use and persisted, so the id stays the same across
     * launches until app data is cleared; an empty stored value is also replaced.
     */
    public String getXAppId() {
        if(xAppId == null) {
            xAppId = getPrefs().getString("k_xapp", null);
            if(TextUtils.isEmpty(xAppId)) {
                xAppId = UUID.randomUUID().toString();
                getPrefs().edit().putString("k_xapp", xAppId).apply();
            }
        }
        return xAppId;
    }

    /**
     * Returns null when no QQ app id is configured; otherwise the Tencent instance is created once
     * and reused.
     */
    public Tencent getTencent() {
        if(!TextUtils.isEmpty(qqAppId)) {
            if(tencent != null) return tencent;
            tencent = Tencent.createInstance(qqAppId, getInstance());
            return tencent;
        }
        return null;
    }

    /**
     * Posts the login code with the current ltid; the raw response body reaches the callback as a
     * string.
     */
    public final Future<String> wxLogin(
            String code,
            FutureCallback<String> callback) {
        String url = buildUrl("gate/wxlogin/");
        return Ion.with(this)
                .load(url)
                .setTimeout(15000)
                .setBodyParameter("id", currentUser==null?"0":String.valueOf(currentUser.ltid))
                .setBodyParameter("code", code)
                .asString()
                .setCallback(callback);
    }

    /**
     * Requests an Alipay order for the given amount; the anonymous TypeToken keeps the generic
     * type so Gson can parse ApiResponse<AliPayOrder>.
     */
    public final Future<ApiResponse<AliPayOrder>> aliPay(
            String title,
            String orderId,
            BigDecimal amount,
            FutureCallback<ApiResponse<AliPayOrder>> callback) {
        String url = buildUrl("pay/ali/");
        return Ion.with(this)
                .load(url)
                .setTimeout(15000)
                .setBodyParameter("id", currentUser==null?"0":String.valueOf(currentUser.ltid))
                .setBodyParameter("title", title)
                .setBodyParameter("orderid", orderId)
                .setBodyParameter("amount", amount.toString())
                .as(new TypeToken<ApiResponse<AliPayOrder>>(){})
                .setCallback(callback);
    }

    /**
     * Same request shape as aliPay, sent to the WeChat pay endpoint and parsed as
     * ApiResponse<WxPayOrder>.
     */
    public final Future<ApiResponse<WxPayOrder>> wxPay(
            String title,
            String orderId,
            BigDecimal amount,
            FutureCallback<ApiResponse<WxPayOrder>> callback) {
        String url = buildUrl("pay/wx/");
        return Ion.with(this)
                .load(url)
                .setTimeout(15000)
                .setBodyParameter("id", currentUser==null?"0":String.valueOf(currentUser.ltid))
                .setBodyParameter("title", title)
                .setBodyParameter("orderid", orderId)
                .setBodyParameter("amount", amount.toString())
                .as(new TypeToken<ApiResponse<WxPayOrder>>(){})
                .setCallback(callback);
    }

    /**
     * Receives the loaded config, which can be null when both the request and the saved fallback
     * failed.
     */
    public interface ConfigCallback {
        void onConfigLoaded(AppConfig config);

    }

    /**
     * Push runs only while the config has feature 0, a push key is configured and bit 36 allows
     * it. The pluginStarted flag ensures init happens once per process, and a stopped plugin is
     * resumed. If the conditions fail after a start, the plugin is stopped but pluginStarted stays
     * true, so a later enable goes through isStopped and resume instead of init.
     */
    private void updatePluginState() {
        if(currentUser == null) return;
        PluginLifecycle plugin = PluginRegistry.getPushPlugin();
        if(plugin == null) return;
        if(currentUser.hasFeature(0) && !TextUtils.isEmpty(jpushAppKey) && isFeatureEnabled(36, true)) {
            if(!pluginStarted) {
                plugin.init(this);
                pluginStarted = true;
            }
            if(plugin.isStopped(this)) {
                plugin.resume(this);
            }
        } else if(pluginStarted) {
            plugin.stop(this);
        }
    }
}
