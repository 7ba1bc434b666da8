/*
 * Tests WebActivity's screen against configs from the gate: bar styling and script injection,
 * loading popup and logo, child windows with Referer, link routing, bar buttons, the script
 * bridge, back key modes, pull to refresh, tabs and the one-time shortcut request. launch(null)
 * uses the app's default gate config, while launch(long) serves a config with just the given f
 * bits and drops the held config so the launch fetches it.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lt.app.helper.WebHelper;
import com.webview.WebViewEx;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import io2019.dcloud1208.zkq8000.R;

public class WebScreenTest extends GateTest {
    /**
     * The URL the default config loads and the one launch(long) serves, so loads can be compared
     * to it.
     */
    private static final String HOME = "http://m.zkq8000.test/";

    /** A launch with a config that has just these features. */
    private WebActivity launch(long features) throws InterruptedException {
        // Besides isOk, only url and f are set.
        serve("{\"isOk\":true,\"url\":\"" + HOME + "\",\"f\":" + features + "}");
        // Dropping the held config makes the launch fetch this one.
        app.clearUser();
        // null can't become a long, so this reaches the inherited launch(Intent).
        return launch(null);
    }

    private static View view(WebActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void launchStylesTheBarAndInjectsScripts() throws Exception {
        WebActivity activity = launch(null);
        WebViewEx web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        // The app's agent suffix ends the string, matching setUserAgent adding appUa last.
        assertTrue(web.getSettings().getUserAgentString().endsWith(App.userAgent));
        assertEquals(0xff2e7d32, ((ColorDrawable) view(activity, R.id.navigationBar).getBackground()).getColor());
        assertEquals(0xff1b5e20, activity.getWindow().getStatusBarColor());
        ViewGroup bar = (ViewGroup) view(activity, R.id.navigationBar);
        assertEquals("ZKQ8000", ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Calling the client callbacks directly steps the page lifecycle without a real load; page
        // start shows the progress bar.
        shadow.getWebViewClient().onPageStarted(web, HOME, null);
        assertEquals(View.VISIBLE, view(activity, R.id.progressBar).getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 50);
        // By progress 50 the app script is injected; the stylesheet only once the page finishes.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("'http://m.zkq8000.test/js/app.js'"));
        shadow.getWebViewClient().onPageFinished(web, HOME);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("'http://m.zkq8000.test/css/app.css'"));
    }

    @Test
    public void loadingPopupAndLogoReplaceBarAndTitle() throws Exception {
        serve("{\"isOk\":true,\"url\":\"" + HOME + "\",\"ls\":2,\"title\":\"T\",\"f\":4,"
                + "\"navLogo\":\"http://m.zkq8000.test/icons/home.png\"}");
        WebActivity activity = launch(null);
        // The logo shows only after its image loads, so wait for it before stepping the page.
        waitFor(() -> view(activity, R.id.nav_logo).getVisibility() == View.VISIBLE);
        shadowOf(webView(activity)).getWebViewClient().onPageStarted(webView(activity), HOME, null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // With this config, page start opens the loading popup in place of the progress bar.
        assertEquals(View.GONE, view(activity, R.id.progressBar).getVisibility());
        activity.setTitle("Page");
        ViewGroup bar = (ViewGroup) view(activity, R.id.navigationBar);
        // The logo takes the title's place, so a new activity title leaves the bar text empty.
        assertEquals("", ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString());
        shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 90);
        assertFalse(popup.isShowing());
    }

    @Test
    public void newWindowShowsBackAndSendsTheReferer() throws Exception {
        // Launching first leaves a fetched config for the second window.
        launch(null);
        Intent intent = new Intent(app, WebActivity.class).setData(Uri.parse(HOME + "detail/1"))
                .putExtra("com.lt.app.k_referer", HOME);
        WebActivity window = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(HOME + "detail/1", shadowOf(webView(window)).getLastLoadedUrl());
        assertEquals(HOME, shadowOf(webView(window)).getLastAdditionalHttpHeaders().get("Referer"));
        // A child window shows the back button, and clicking it finishes the window.
        assertEquals(View.VISIBLE, view(window, R.id.nav_back).getVisibility());
        view(window, R.id.nav_back).performClick();
        assertTrue(window.isFinishing());
    }

    @Test
    public void linksRouteByTargetPatternAndHitTest() throws Exception {
        WebActivity activity = launch(null);
        WebViewEx web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        // A browser target and the pay host both leave the app through ACTION_VIEW.
        for (String url : new String[]{HOME + "?__target=browser", "https://pay.zkq8000.test/"}) {
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, url));
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        }
        // A blank target and a detail path open a new WebActivity on the same URL, with no tap
        // involved.
        for (String url : new String[]{HOME + "?__target=blank", HOME + "detail/2"}) {
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, url));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(url, opened.getDataString());
        }
        // With an anchor hit result a plain link opens a new window; the self target still keeps
        // the next load in place despite that hit.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, HOME + "a"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, HOME + "a"));
        assertEquals(HOME + "a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, HOME + "mine?__target=self"));
        // With an unknown hit type a plain link loads in place and starts nothing.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, HOME + "mine"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Finished pages get per-page injections: mine gets mine.js, about gets the app
        // stylesheet.
        shadow.getWebViewClient().onPageFinished(web, HOME + "mine");
        assertTrue(shadow.getLastEvaluatedJavascript().contains("mine.js"));
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, HOME + "about"));
        shadow.getWebViewClient().onPageFinished(web, HOME + "about");
        assertTrue(shadow.getLastEvaluatedJavascript().contains("app.css"));
    }

    @Test
    public void navBarButtonsOpenTheirTargets() throws Exception {
        WebActivity activity = launch(null);
        // The left button becomes visible asynchronously, so wait for it first.
        waitFor(() -> view(activity, R.id.nav_leftbtn).getVisibility() == View.VISIBLE);
        view(activity, R.id.nav_leftbtn).performClick();
        assertEquals(HOME + "scan", shadowOf(activity).getNextStartedActivity().getDataString());
        view(activity, R.id.nav_more).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        assertEquals(HOME + "help", shadowOf(activity).getNextStartedActivity().getDataString());
        view(activity, R.id.nav_share).performClick();
        // Share starts a chooser; the wrapped intent carries text ending with the current URL.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(HOME));
        webView(activity).loadUrl(HOME + "mine");
        // Home loads the home URL again after the page moved to mine.
        view(activity, R.id.nav_home).performClick();
        assertEquals(HOME, shadowOf(webView(activity)).getLastLoadedUrl());
        view(activity, R.id.nav_qr).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answering request 7001 with 0, PERMISSION_GRANTED, starts QrActivity.
        activity.onRequestPermissionsResult(7001, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(QrActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With no actions in the config, the more button only shows a toast.
        App.getConfig().page.actions = null;
        view(activity, R.id.nav_more).performClick();
        assertEquals("No Action Defined", ShadowToast.getTextOfLatestToast());
        // Routing to mine switches the menu to that page's actions: one item, leading to orders.
        shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), HOME + "mine");
        view(activity, R.id.nav_more).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(1, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        assertEquals(HOME + "orders", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void scriptBridgeSwitchesBarButtonsUnlessTheFlagsForbid() throws Exception {
        WebActivity activity = launch(null);
        WebHelper bridge = (WebHelper) shadowOf(webView(activity)).getJavascriptInterface("lt");
        bridge.setShareVisible(false);
        bridge.setMoreVisible(false);
        bridge.setRefreshEnabled(false);
        bridge.setNavBarVisible(false);
        // The bridge calls reach the views asynchronously, so wait for the bar to go.
        waitFor(() -> view(activity, R.id.navigationBar).getVisibility() == View.GONE);
        assertEquals(View.GONE, view(activity, R.id.nav_share).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.nav_more).getVisibility());
        assertFalse(view(activity, R.id.swipe_layout).isEnabled());
        // With cachedX set to 1, both calls are refused with a toast each and the bar stays
        // hidden.
        ReflectionHelpers.setField(app, "cachedX", 1L);
        activity.setNavBarVisible(true);
        assertEquals(app.getString(R.string.m_n_nav), ShadowToast.getTextOfLatestToast());
        activity.setRefreshEnabled(true);
        assertEquals(app.getString(R.string.m_n), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(activity, R.id.navigationBar).getVisibility());
    }

    @Test
    public void backKeyFollowsTheBackFeatures() throws Exception {
        // Each launch makes a fresh activity and WebView, so back counts start at zero. Bit 21:
        // the first back only toasts, the second exits.
        WebActivity activity = launch(1L << 21);
        activity.onBackPressed();
        assertEquals(app.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Bit 22: back follows history while any remains, then exits.
        activity = launch(1L << 22);
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Bit 23: one step back, then the next back exits though history remains.
        activity = launch(1L << 23);
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Bit 24: back exits at once, ignoring history.
        activity = launch(1L << 24);
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // No bits: back goes back in history and the activity stays open.
        activity = launch(0L);
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Bits 20 and 24: back asks for confirmation, and the positive button exits.
        activity = launch((1L << 20) | (1L << 24));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exit_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void pullToRefreshOnlyAtTheTopAndWhenAllowed() throws Exception {
        WebActivity activity = launch(null);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(activity, R.id.swipe_layout);
        // Refresh is allowed only while the page is at the top: scrolling to 200 turns it off,
        // back to 0 turns it on.
        assertTrue(refresh.isEnabled());
        webView(activity).scrollTo(0, 200);
        assertFalse(refresh.isEnabled());
        webView(activity).scrollTo(0, 0);
        assertTrue(refresh.isEnabled());
        // The listener is a private field of SwipeRefreshLayout, so it is read by reflection; one
        // refresh reloads the page once.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        // f bit 3 turns pull to refresh off.
        assertFalse(view(launch(1L << 3), R.id.swipe_layout).isEnabled());
        Intent noRefresh = new Intent(app, WebActivity.class).setData(Uri.parse(HOME + "?__refresh=0"));
        assertFalse(Robolectric.buildActivity(WebActivity.class, noRefresh).setup().get()
                .findViewById(R.id.swipe_layout).isEnabled());
    }

    @Test
    public void tabsShowTheirTitlesAndLoadTheirUrl() throws Exception {
        WebActivity activity = launch(null);
        ViewGroup tabs = (ViewGroup) view(activity, R.id.tab);
        // The second tab; its second child is the title.
        ViewGroup mine = (ViewGroup) tabs.getChildAt(1);
        assertEquals("Mine", ((TextView) mine.getChildAt(1)).getText().toString());
        // Clicking selects the tab and loads its URL in the same WebView.
        mine.performClick();
        assertTrue(mine.isSelected());
        assertEquals(HOME + "mine", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void shortcutIsAskedForOnceSixSecondsAfterTheFirstPage() throws Exception {
        // Two launches, each followed by six seconds of looper time, yet only one shortcut request
        // is broadcast.
        launch(null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        launch(0L);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        long asked = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
        assertEquals(1, asked);
    }
}
