/*
 * Hosts the app's web content in a single activity. It waits for the app configuration, through a
 * splash loader when needed, then builds the layout with an optional tab bar, a navigation bar, a
 * pull-to-refresh container and a WebViewEx, and loads the start URL with headers from App.
 * Per-URL settings in pageConfig drive the title, the nav buttons, the injected styles and scripts
 * and how links are routed, and applyPageConfig recomputes them for each intercepted navigation.
 * useNativeNav is fixed in onCreate and selects between a mode with exit confirmation, back-press
 * rules, tab bar, logo and home button, and a mode with a plain back button. File uploads run from
 * the web event listener through an action sheet, a permission prompt and an activity result, and
 * end at the stored filePathCallback.
 */
package com.lt.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lt.app.dialog.SplashLoader;
import com.lt.app.helper.Launcher;
import com.lt.app.helper.NavBarListener;
import com.lt.app.helper.ShareHelper;
import com.lt.app.helper.UrlScheme;
import com.lt.app.helper.WebHelper;
import com.lt.app.helper.WebViewTask;
import com.lt.app.helper.WindowFactory;
import com.lt.app.model.AppConfig;
import com.lt.app.model.NavAction;
import com.lt.app.model.PageConfig;
import com.lt.app.model.PageRule;
import com.lt.app.views.ChromeClient;
import com.lt.app.views.ConfirmDialog;
import com.lt.app.views.LTTabView;
import com.lt.app.views.ViewClient;
import com.lt.app.views.WebEventListener;
import com.lt.app.views.WebViewSetup;
import com.lt.plugin.Permissions;
import com.webview.VScrollListener;
import com.webview.WebViewEx;

import io2019.dcloud1208.zkq8000.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebActivity extends BaseActivity
	implements View.OnClickListener, NavBarListener
{
	/**
	 * Caches the navigation bar's child views and creates the title view, whose layout resource
	 * and placement depend on the mode.
	 */
	static private class NavBarHolder
	{
		public final View navBar;
		public final ImageButton qrButton;
		public final ImageView logoView;
		public final ImageButton backButton;
		public final ImageButton homeButton;
		public final ImageButton shareButton;
		public final ImageButton moreButton;
		public final ImageButton leftButton;
		public final ImageButton rightButton;
		public final TextView titleView;
		
		public NavBarHolder(RelativeLayout navBar,boolean useNativeNav) {
			this.navBar = navBar;
			this.qrButton = navBar.findViewById(R.id.nav_qr);
			this.logoView = navBar.findViewById(R.id.nav_logo);
			this.backButton = navBar.findViewById(R.id.nav_back);
			this.homeButton = navBar.findViewById(R.id.nav_home);
			this.shareButton = navBar.findViewById(R.id.nav_share);
			this.moreButton = navBar.findViewById(R.id.nav_more);
			this.leftButton = navBar.findViewById(R.id.nav_leftbtn);
			this.rightButton = navBar.findViewById(R.id.nav_rightbtn);
			this.titleView = (TextView) View.inflate(navBar.getContext(), useNativeNav ? R.layout.nav_title_root : R.layout.nav_title, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Outside native-nav mode the title is confined between the left and right button
			// groups; in native-nav mode it spans the whole bar.
			if (!useNativeNav) {
				lp.addRule(RelativeLayout.LEFT_OF, R.id.nav_right);
				lp.addRule(RelativeLayout.RIGHT_OF, R.id.nav_left);
			}
			this.titleView.setLayoutParams(lp);
			navBar.addView(this.titleView);
		}
	}

	/**
	 * Asked for before camera capture; the captured image is later read and rewritten through the
	 * content resolver.
	 */
	private final String[] cameraPermissions = {
		Manifest.permission.CAMERA,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private final String[] storagePermissions = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Pending upload callback from the page. Each value handed to it is followed by clearing it,
	 * so a single chooser request is answered once.
	 */
	private ValueCallback<Uri[]> filePathCallback = null;
	/**
	 * Media store entry created by capturePhoto and read back when request 5174 returns.
	 */
	private Uri cameraImageUri = null;

	private SwipeRefreshLayout refreshLayout;
	/**
	 * Whether pull-to-refresh is wanted at all; the scroll listener only toggles the layout's
	 * enabled state while this is true.
	 */
	private boolean refreshEnabled;
	private SplashLoader splashLoader = null;
	private WebViewEx webView = null;
	private LTTabView tabView = null;
	private NavBarHolder navHolder;

	private boolean useNativeNav = false;
	/**
	 * Set once the user confirms the exit dialog, so the re-entrant finish() call goes past the
	 * dialog.
	 */
	private boolean exitConfirmed = false;

	private PageConfig pageConfig = null;
	private UrlScheme pageOptions = null;
	private WebHelper webHelper = null;

	/**
	 * Time of the last handled back press, compared against an 800 ms double-press window.
	 */
	long lastBackTime = 0;
	Toast backToast = null;
	/**
	 * Built lazily from pageConfig.actions and reset to null by applyPageConfig, so the next page
	 * rebuilds it from its own actions.
	 */
	PopupMenu moreMenu = null;

	@Override
	public void finish() {
		// In native-nav mode with feature 20, the first call only shows a confirmation. Confirming
		// sets exitConfirmed and calls finish() again, which then closes the activity.
		if (useNativeNav && !exitConfirmed && App.getConfig() != null && App.getConfig().hasFeature(20)) {

			ConfirmDialog dlg = new ConfirmDialog(this);
			dlg.show(getString(R.string.exit_confirm), new ConfirmDialog.ResultListener() {
				@Override
				public void onConfirm(boolean ok, String data) {
					if (ok) {
						exitConfirmed = true;
						finish();
					}
				}
			});
			return;
		}
		// Stops loading and swaps in empty HTML before the activity closes.
		if (webView != null) {
			webView.stopLoading();
			webView.loadData("", "text/html", "UTF-8");
		}
		super.finish();

		// The user is cleared only when the native-nav instance closes.
		if (useNativeNav) {
			App.getInstance().clearUser();
		}
	}

	private void openFileChooser(Intent intent, String[] accepts) {
		if (intent == null) {
			String stype = "";
			if (accepts != null && accepts.length > 0) {
				for (String i : accepts) {
					stype += i + ",";
				}
				if (!TextUtils.isEmpty(stype)) {
					stype = stype.substring(0, stype.length() - 1);
				}
			}
			String mime = TextUtils.isEmpty(stype) ? "image/*" : stype;
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(mime);
		}
		try {
			startActivityForResult(intent, 5173);
		} catch(Exception e) {
			Toast.makeText(this, R.string.file_choose_fail, Toast.LENGTH_LONG).show();
			deliverFileChooserResult(null);
		}
	}

	/**
	 * Handles both upload paths: 5174 is the camera capture and 5173 the picker. Any other request
	 * code goes only to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Uri[] results = null;
		switch(requestCode) {
		case 5173:
		case 5174:
			{
				if (resultCode == Activity.RESULT_OK) {
					if (requestCode == 5174) {
						OutputStream os = null;
						try {
							//限制拍摄图片的最大边长为1280，与页面图片的尺寸无关
							final int maxSize = 1280;
							BitmapFactory.Options opt = new BitmapFactory.Options();
							// First pass reads just the dimensions; no pixel memory is allocated.
							opt.inJustDecodeBounds = true;
							InputStream is = getContentResolver().openInputStream(cameraImageUri);
							Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
							is.close();
							// Sample size is the integer ratio of the longer side to 1280, e.g.
							// 4000x3000 gives 4000/1280 = 3, and the smaller decode is rewritten
							// over the capture as JPEG at quality 80. A longer side under 2560
							// gives 0 or 1, so the file stays as captured.
							opt.inSampleSize = Math.max(opt.outWidth, opt.outHeight) / maxSize;
							if (opt.inSampleSize > 1) {
								opt.inJustDecodeBounds = false;
								is = getContentResolver().openInputStream(cameraImageUri);
								bmp = BitmapFactory.decodeStream(is, null, opt);
								is.close();
								if (bmp != null) {
									os = getContentResolver().openOutputStream(cameraImageUri);
									bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
								}
							}
						} catch(Exception ee) {

						} finally {
							try {
								if (os != null) {
									os.flush();
									os.close();
									os = null;
								}
							} catch(Exception eex) {
							}
						}
						// Reached whether or not resizing succeeded, so the capture URI is
						// returned even after a failure in the block above.
						results = new Uri[] { cameraImageUri };
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// A ClipData result contributes only its first URI; otherwise the platform
						// parser pulls the URI out of the intent.
						ClipData clipData = data != null ? data.getClipData() : null;
						results = (clipData != null && clipData.getItemCount() > 0)
								? new Uri[] { clipData.getItemAt(0).getUri() }
								: WebChromeClient.FileChooserParams.parseResult(resultCode, data);

					} else if (data != null) {
						// Before Lollipop only the single data URI of the result is used.
						results = new Uri[] { data.getData() };
					}
				}
				// Also runs with null when the user cancels, so the page's chooser gets an answer
				// either way.
				deliverFileChooserResult(results);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Delivers at most once: the callback is cleared after use, so later calls do nothing.
	 */
	private void deliverFileChooserResult(Uri[] result) {
		if (filePathCallback != null) {
			filePathCallback.onReceiveValue(result);
			filePathCallback = null;
		}
	}

	@Override
	public void onBackPressed() {
		// In native-nav mode features 21 to 24 are checked in that order and the first one that
		// applies decides; 21 and 22 apply only when there is no history. With none of them, or
		// outside native-nav, the default below goes back or finishes.
		if (useNativeNav) {
			AppConfig config = App.getConfig();
			if (config != null && webView != null) {
				if (config.hasFeature(21) && !webView.canGoBack()) {
					// A press more than 800 ms after the previous one shows the exit toast and
					// records the time; one within 800 ms finishes. E.g. presses at 0 and 500 ms
					// exit, while at 0 and 1000 ms the second only shows the toast again.
					if (System.currentTimeMillis() - lastBackTime > 800) {
						lastBackTime = System.currentTimeMillis();
						if (backToast != null) {
							backToast.cancel();
						}
						backToast = Toast.makeText(WebActivity.this, R.string.exit, Toast.LENGTH_SHORT);
						backToast.show();
					} else {
						finish();
					}
					return;
				}
				if (config.hasFeature(22) && !webView.canGoBack()) {
					finish();
					return;
				}
				if (config.hasFeature(23)) {
					// Feature 23 combines both: a slow press goes back in history if it can,
					// otherwise it shows the toast. Because going back also records the time, a
					// quick second press finishes even when history remains.
					if (System.currentTimeMillis() - lastBackTime > 800) {
						lastBackTime = System.currentTimeMillis();
						if (webView.canGoBack()) {
							webView.goBack();
							return;
						}
						if (backToast != null) {
							backToast.cancel();
						}
						backToast = Toast.makeText(WebActivity.this, R.string.exit, Toast.LENGTH_SHORT);
						backToast.show();
					} else {
						finish();
					}
					return;
				}
				if (config.hasFeature(24)) {
					finish();
					return;
				}
			}
		}
		//默认事件
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches nav bar clicks by view id. The left and right buttons read pageConfig at
		// click time, so they follow the current page's settings.
		switch (v.getId()) {
		case R.id.nav_back:
			finish();
			break;
		case R.id.nav_home:
			AppConfig config = App.getConfig();
			if (config == null || TextUtils.isEmpty(config.url)) {
				return;
			}
			// Home loads the configured start URL in this WebView instead of handing it to
			// Navigator.
			loadUrl(config.url, false);
			break;
		case R.id.nav_leftbtn:
			openNavAction(pageConfig.left);
			break;
		case R.id.nav_more:
			showMoreMenu();
			break;
		case R.id.nav_qr:
			QrActivity.startWithPermission(this);
			break;
		case R.id.nav_rightbtn:
			openNavAction(pageConfig.right);
			break;
		case R.id.nav_share:
			ShareHelper.share(-1, webView, null, null, true);
			break;
		}
	}

	/**
	 * Creates an empty JPEG entry in external media, named after the current time, and asks the
	 * camera app to write into it; the result comes back under 5174. With no camera app the
	 * pending upload gets null.
	 */
	private void capturePhoto() {
		Intent cintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (cintent.resolveActivity(getPackageManager()) != null) {
			ContentValues vals = new ContentValues(2);
			vals.put(MediaStore.Images.Media.DISPLAY_NAME, String.valueOf(System.currentTimeMillis()) + ".jpg");
			vals.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, vals);
			cintent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			startActivityForResult(cintent, 5174);
		} else {
			deliverFileChooserResult(null);
		}
	}

	/**
	 * Actions with a URL go through loadUrl's nav-bar path, which runs javascript: URLs here and
	 * hands every other URL to Navigator.openUrl.
	 */
	private void openNavAction(NavAction action) {
		if (action != null && !TextUtils.isEmpty(action.url)) {
			loadUrl(action.url, true);
		}
	}

	/**
	 * A data URI from a logged-in user opens that page directly outside native-nav mode; anything
	 * else shows the splash so the config loads first. useNativeNav is set first because layout
	 * and behaviour read it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		useNativeNav = uri == null || !App.getInstance().isLoggedIn();
		if (!useNativeNav && uri != null) {
			openPage(uri.toString());
		} else {
			showSplash();
		}
	}

	/**
	 * Downloads the image asynchronously and sizes the view to a 44dp-high bar, keeping the aspect
	 * ratio and adding the view's padding. E.g. density 2 and a 100x50 image give 88 px height and
	 * 176 px width before padding. The view becomes visible and clickable only once a bitmap
	 * arrives.
	 */
	private void loadNavIcon(String url, final ImageView iv, final View.OnClickListener listener) {
		if (!TextUtils.isEmpty(url) && iv != null) {
			Ion
			.with(this)
			.load(url)
			.asBitmap()
			.setCallback(new FutureCallback<Bitmap>()
			{
				@Override
				public void onCompleted(Exception e, Bitmap bitmap) {
					if (bitmap == null) return;
					float barHeightPx = getResources().getDisplayMetrics().density * 44;
					float faceWidthPx = barHeightPx / bitmap.getHeight() * bitmap.getWidth();
					float targetHeightPx = barHeightPx + (iv.getPaddingTop() + iv.getPaddingBottom());
					float targetWidthPx = faceWidthPx + (iv.getPaddingLeft() + iv.getPaddingRight());
					ViewGroup.LayoutParams lp = iv.getLayoutParams();
					lp.width = (int) targetWidthPx;
					lp.height = (int) targetHeightPx;
					iv.setLayoutParams(lp);
					iv.setImageBitmap(bitmap);
					iv.setVisibility(View.VISIBLE);
					if (listener != null) {
						iv.setOnClickListener(listener);
					}
				}
			});
		}
	}

	/**
	 * javascript: URLs run in the current page, and nav-bar URLs go to Navigator with the current
	 * URL as referrer. All others load here with headers built from the referer extra of the
	 * launching intent.
	 */
	private void loadUrl(final String url, boolean fromNavBar) {
		if (webView == null || TextUtils.isEmpty(url)) {
			return;
		}
		if (URLUtil.isJavaScriptUrl(url)) {
			webView.evalJs(url);
			return;
		}
		if (fromNavBar) {
			Navigator.openUrl(this, url, webView.getUrl(), false);
			return;
		}
		String referer = getIntent().getStringExtra("com.lt.app.k_referer");
		final Map<String, String> headers = App.getInstance().buildHeaders(referer);
		// With feature 6 on in native-nav mode, loading the configured start URL goes through
		// WebViewTask.runOrNow instead of a direct load.
		if (useNativeNav
			&& App.getConfig() != null
			&& App.getConfig().hasFeature(6)
			&& url.equals(App.getConfig().url)
		) {
			WebViewTask.runOrNow(new WebViewTask.Task() {
				@Override
				public void run() {
					webView.loadUrl(url, headers);
				}
			}, webView);
		} else {
			webView.loadUrl(url, headers);
		}
	}

	/**
	 * Returns whether an action exists for the button; the button itself only appears once
	 * loadNavIcon gets its icon, and its clicks go to onClick.
	 */
	private boolean bindNavButton(NavAction item, ImageButton button) {
		if (item == null || button == null) {
			return false;
		}
		loadNavIcon(item.icon, button, this);
		return true;
	}

	/**
	 * Shows a non-cancelable splash that reports the loaded config. A null config shows a network
	 * error, and an unsuccessful one shows config.msg after dismissing the splash; both dialogs
	 * finish the activity when dismissed.
	 */
	private void showSplash() {
		App.ConfigCallback callback = new App.ConfigCallback()
		{
			@Override
			public void onConfigLoaded(AppConfig config) {
				final Context context = WebActivity.this;
				if (config == null) {
					Navigator.showDialog(context, null, App.getResString(R.string.network_error), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
				} else {
					if (!config.isOk) {
						if (splashLoader != null && splashLoader.isShowing()) {
							splashLoader.dismiss();
							splashLoader = null;
						}
						Navigator.showDialog(context, null, config.msg, new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
					} else {
						openPage(config.url);
						handleIntent(getIntent());
						// Six seconds after the first page opens, Launcher.launch runs through a
						// Handler on this thread.
						new Handler() {
							@Override
							public void handleMessage(Message msg) {
								Launcher.launch(context);
							}
						}.sendEmptyMessageDelayed(0, 6 * 1000);
					}
				}
			}
		};
		splashLoader = new SplashLoader();
		splashLoader.setCallback(callback);
		splashLoader.setCancelable(false);
		splashLoader.show(getSupportFragmentManager(), "splash");
	}

	/**
	 * Used for the first page and for later URLs. Once the WebView exists it only reapplies page
	 * settings and the nav bar and loads the URL; the first call builds the whole layout. Nothing
	 * happens until App.getConfig() returns a config.
	 */
	private void openPage(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		pageOptions = UrlScheme.parse(url);
		final AppConfig config = App.getConfig();
		if (config == null) return;
		// Feature 14 keeps the screen on for this window.
		if (config.hasFeature(14)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		applyPageConfig(url);
		if (webView != null) {
			applyNavBarStyle();
			loadUrl(url, false);
			return;
		}
		setContentView(R.layout.activity_web);
		//先加载tabView，再加载webview，坑
		if (useNativeNav && !TextUtils.isEmpty(config.tab)) {
			// Tab height defaults to 49dp when config.tabh isn't positive, e.g. 49dp at density 3
			// gives 147 px.
			final int tabHeightDip = config.tabh > 0 ? config.tabh : 49;
			tabView = (LTTabView) View.inflate(this, R.layout.tabbar, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
				(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (getResources().getDisplayMetrics().density * tabHeightDip)
					);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((ViewGroup) findViewById(R.id.root)).addView(tabView, 0, lp);
			//添加TabView
			tabView.setLTTabViewListener(new LTTabView.TabListener()
			{
				@Override
				public void onTabClick(String url) {
					loadUrl(url, false);
				}
			});
			tabView.setContent(config.tab);
			View contentView = findViewById(R.id.content);
			lp = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
			// Pins the content area above the tab bar.
			lp.addRule(RelativeLayout.ABOVE, R.id.tab);
			contentView.setLayoutParams(lp);
		}
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
		webView = Navigator.createWebView(this);
		WebViewSetup.setup(webView, config);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setUserAgent(App.userAgent, config.ua, config.uaExt);
		refreshLayout.addView(webView.getViewEx());

		navHolder = new NavBarHolder((RelativeLayout)findViewById(R.id.navigationBar), useNativeNav);
		// Refresh needs App.isFeatureEnabled(3, true). After that the URL's refresh override
		// decides if present; otherwise refresh is on only when config feature 3 is off.
		refreshEnabled = App.isFeatureEnabled(3, true)
				&& (pageOptions.hasRefreshOverride ? pageOptions.refreshOverride : !config.hasFeature(3));
		if (refreshEnabled) {
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh() {
					// Non-http pages aren't reloaded; the spinner is just cleared.
					if (!Navigator.isHttpUrl(webView.getUrl())) {
						refreshLayout.setRefreshing(false);
						return;
					}
					final AppConfig config = App.getConfig();
					if (useNativeNav && config != null && config.hasFeature(6) && config.url.equals(webView.getUrl())) {
						WebViewTask.runOrNow(new WebViewTask.Task() {
							@Override
							public void run() {
								webView.reload();
							}
						}, webView);
					} else {
						webView.reload();
					}
					// The spinner is cleared as soon as the reload is issued, not when the page
					// finishes.
					refreshLayout.setRefreshing(false);
				}
			});
		} else {
			refreshLayout.setEnabled(false);
		}
		// config.ls selects the load indicator: 1 uses the progress bar, higher values a popup
		// from WindowFactory, and 0 or less neither.
		final ProgressBar progressBar = config.ls == 1 ? (ProgressBar)findViewById(R.id.progressBar) : null;
		final PopupWindow popupWindow = config.ls > 1 ? WindowFactory.create(this, config.ls) : null;
		// Fades the progress bar out over 1.5 s and keeps it hidden afterwards; onPageStarted
		// clears the animation for the next load.
		final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(1500);
		animation.setFillAfter(true);
		final WebEventListener eventListener = new WebEventListener()
		{
			// Builds one script that appends a script tag for each entry of config.jss, with ids
			// -x-jss0, -x-jss1 and so on. The check for -x-jss0 makes the repeated calls from
			// progress and finish events add them once per document.
			private void injectJss() {
				AppConfig config = App.getConfig();
				if (config == null || config.jss == null || config.jss.size() == 0) {
					return;
				}
				String buff = "";
				for (int i = 0; i < config.jss.size(); i++) {
					buff += String.format("var a=document.createElement('script');a.id='-x-jss%s',a.src='%s',document.documentElement.appendChild(a);",
							String.valueOf(i), config.jss.get(i)
							);
				}
				if (!TextUtils.isEmpty(buff)) {
					buff = String.format("!function(){if (!document.documentElement || document.getElementById('-x-jss0')) return;%s}()", buff);
					webView.evalJs(buff);
				}
			}

			@Override
			public void onVScroll(int scrollY) {
				// pull-to-refresh only while the page is scrolled to the top
				if (refreshEnabled) {
					if (scrollY == 0 && !refreshLayout.isEnabled()) {
						refreshLayout.setEnabled(true);
					} else if (scrollY != 0 && refreshLayout.isEnabled()) {
						refreshLayout.setEnabled(false);
					}
				}
			}

			@Override
			public void onProgressChanged(WebViewEx webView, int progress) {
				injectJss();
				// Page scripts are also injected past 90% progress, on title and on finish; the
				// style and script tags are guarded by id, so the repeats don't duplicate them.
				if (progress > 90) {
					injectScripts();
				}
				if (progressBar != null) {
					// Shown progress never drops below 8, e.g. a reported 3 shows 8, so the bar is
					// visible from the start.
					progressBar.setProgress(progress >= 8 ? progress : 8);
					if (progress == 100) {
						progressBar.startAnimation(animation);
					}
				} else if (
					popupWindow != null
					&& popupWindow.isShowing()
					&& progress > 80) {
					popupWindow.dismiss();
				}
			}

			@Override
			public boolean shouldOverrideUrl(WebViewEx webView, String url) {
				boolean overrided = false;
				Log.d("onHandleUrlLoading", webView.getUrl() + " -> "+ url);
				
				// With no page config nothing is intercepted. A browser scheme or listed URL goes
				// to Navigator with the flag true, and a blank scheme or listed URL with the flag
				// false. With feature 2, a non-self URL leaves only when the hit test reports a
				// known type. Every navigation that stays here reapplies the page config first.
				if (pageConfig == null) return overrided;
				String scheme = UrlScheme.schemeOf(url);

				if ("browser".equals(scheme) || pageConfig.isBrowserUrl(url)) {
					overrided = true;
					Navigator.openUrl(WebActivity.this, url, webView.getUrl(), true);
				} else if ("blank".equals(scheme) || pageConfig.isBlankUrl(url)) {
					overrided = true;
					Navigator.openUrl(WebActivity.this, url, webView.getUrl(), false);
				} else if (!"self".equals(scheme)
					&& config.hasFeature(2)
					&& !pageConfig.isSelfUrl(url)
				) {
					WebViewEx.LTHitTestResult hr = webView.getLTHitTestResult();
					if (hr == null || hr.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
						applyPageConfig(url);
					} else {
						overrided = true;
						Navigator.openUrl(WebActivity.this, url, webView.getUrl(), false);
					}
				} else {
					applyPageConfig(url);
				}
				return overrided;
			}

			@Override
			public void onPageStarted(WebViewEx webView, String url, Bitmap favicon) {
				// Events arriving while the activity is finishing are ignored.
				if (WebActivity.this.isFinishing()) {
					return;
				}
				if (progressBar != null) {
					progressBar.setProgress(8);
					progressBar.clearAnimation();
					progressBar.setVisibility(View.VISIBLE);
				} else if (popupWindow != null && !popupWindow.isShowing() && Navigator.isHttpUrl(url)) {
					// The popup opens only for http URLs and only if it isn't already showing.
					popupWindow.showAtLocation(WebActivity.this.webView.getViewEx(), Gravity.CENTER, 0, 0);
				}
			}

			@Override
			public void onReceivedTitle(WebViewEx webView, String title) {
				// Goes through the overridden setTitle, which decides whether the page title is
				// shown.
				setTitle(title);
				injectScripts();
			}

			@Override
			public void onPageFinished(WebViewEx webView, String url) {
				injectJss();
				injectScripts();
				if (progressBar != null) {
					progressBar.startAnimation(animation);
				} else if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}

			@Override
			public void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, Intent chooseIntent, final String[] accepts) {
				final WebActivity self = WebActivity.this;
				self.filePathCallback = filePathCallback;
				List<String> commands = new ArrayList<String>(2);
				final List<Integer> codes = new ArrayList<Integer>(2);
				if (App.isFeatureEnabled(18, true)
					&& !App.getConfig().hasFeature(18)
				) {
					commands.add(self.getString(R.string.file_choose_capture));
					codes.add(0);
				}
				if (commands.size() == 0 || !App.getConfig().hasFeature(19)) {
					commands.add(self.getString(R.string.file_choose_choose));
					codes.add(1);
				}
				ActionSheet.ActionSheetListener dialogCallback = new ActionSheet.ActionSheetListener()
				{
					void launchCamera() {
						self.askPermission(
							new Permissions.Callback()
							{
								@Override
								public void onResult(boolean granted) {
									if (!granted) {
										deliverFileChooserResult(null);
									} else {
										capturePhoto();
									}
								}
							},
							R.string.file_choose_perm_capture_f, cameraPermissions
							);
					}
					
					void launchGallery() {
						self.askPermission(
							new Permissions.Callback()
							{
								@Override
								public void onResult(boolean granted) {
									if (!granted) {
										deliverFileChooserResult(null);
									} else {
										openFileChooser(null, accepts);
									}
								}
							},
							R.string.file_choose_perm_choose_f, storagePermissions
							);
					}
					
					@Override
					public void onOtherButtonClick(ActionSheet dialog, int which) {
						switch (codes.get(which)) {
						case 0:
							launchCamera();
							break;
						case 1:
							launchGallery();
							break;
						}
					}

					@Override
					public void onDismiss(ActionSheet dialog, boolean cancelled) {
						if (cancelled) {
							// Cancelling the sheet answers the page's upload with null.
							self.filePathCallback.onReceiveValue(null);
							self.filePathCallback = null;
						}
					}
				};
				String[] items = new String[commands.size()];
				commands.toArray(items);
				ActionSheet.createBuilder(self, self.getSupportFragmentManager())
					.setCancelButtonTitle(R.string.cancel)
					.setOtherButtonTitles(items).setCancelableOnTouchOutside(true)
					.setListener(dialogCallback)
					.show();
			}
		};
		// One listener receives both chrome and view client events, and the scroll listener
		// forwards to its onVScroll.
		webView.setWebChromeClient(new ChromeClient(webView, eventListener));
		webView.setWebViewClient(new ViewClient(webView, eventListener));
		webView.setVScrollListener(new VScrollListener()
		{
			@Override
			public void onScroll(int scrollY) {
				eventListener.onVScroll(scrollY);
			}
		});
		applyNavBarStyle();
		loadUrl(url, false);
	}

	/**
	 * Passes the data URI of a launching or new intent to Navigator.openUrl; intents without data
	 * are ignored.
	 */
	protected void handleIntent(Intent intent) {
		if (intent == null) return;
		Uri uri = intent.getData();
		if (uri == null) {
			return;
		}
		Navigator.openUrl(this, uri.toString());
	}

	/**
	 * Turns off the touch callout, and turns off text selection when App.isFeatureEnabled(14,
	 * true) holds and config feature 10 is off. It then adds the page's stylesheet and script once
	 * each, guarded by the -x-style and -x-script ids.
	 */
	private void injectScripts() {
		if (pageConfig == null || webView == null) {
			return;
		}
		webView.evalJs("document.documentElement.style.webkitTouchCallout='none'");
		if (App.isFeatureEnabled(14, true)) {
			AppConfig config = App.getConfig();
			if (config != null && !config.hasFeature(10)) {
				webView.evalJs("document.documentElement.style.webkitUserSelect='none'");
			}
		}
		String activeScript;
		if (!TextUtils.isEmpty(pageConfig.style)) {
			activeScript = String.format("!function(){if(!document.getElementById('-x-style')){var a=document.createElement('link');a.id='-x-style',a.href='%s',a.rel='stylesheet',a.type='text/css',document.documentElement.appendChild(a)}}();",
					pageConfig.style);
			webView.evalJs(activeScript);
		}
		if (!TextUtils.isEmpty(pageConfig.script)) {
			activeScript = String.format("!function(){if(!document.getElementById('-x-script')){var a=document.createElement('script');a.id='-x-script',a.src='%s',document.documentElement.appendChild(a)}}();",
					pageConfig.script);
			webView.evalJs(activeScript);
		}
		Log.i("LT", "inject");
	}

	/**
	 * Created at most once, for the current WebView.
	 */
	private void initWebHelper() {
		if (webHelper == null) {
			webHelper = WebHelper.create(webView);
		}
	}

	/**
	 * Runs on every openPage. It only ever makes individual buttons visible and attaches
	 * listeners; the single view it hides is the whole bar.
	 */
	private void applyNavBarStyle() {
		AppConfig config = App.getConfig();
		if (config == null) {
			return;
		}
		if (config.hasFeature(8)) {
			initWebHelper();
		}
		// Title and icon tint come from config.cft, and white is used when it's missing or
		// unparsable.
		int defaultColor = parseColorOr(config.cft, Color.WHITE);
		
		boolean visible = App.isFeatureEnabled(1, true);
		if (visible) {
			float density = getResources().getDisplayMetrics().density;
			// 1dp elevation, e.g. 3 px at density 3.
			ViewCompat.setElevation(navHolder.navBar, density * 1);
			
			if (useNativeNav) {
				setTitle(null);
				if (bindNavButton(pageConfig.left, navHolder.leftButton)) {
					navHolder.leftButton.setColorFilter(defaultColor);
				}
				if (config.hasFeature(1)) {
					navHolder.qrButton.setColorFilter(defaultColor);
					navHolder.qrButton.setOnClickListener(this);
					navHolder.qrButton.setVisibility(View.VISIBLE);
				}
				if (!TextUtils.isEmpty(config.navLogo)) {
					loadNavIcon(config.navLogo, navHolder.logoView, null);
				}
				if (config.hasFeature(7)) {
					navHolder.homeButton.setColorFilter(defaultColor);
					navHolder.homeButton.setOnClickListener(this);
					navHolder.homeButton.setVisibility(View.VISIBLE);
				}
			} else {
				navHolder.backButton.setColorFilter(defaultColor);
				navHolder.backButton.setVisibility(View.VISIBLE);
				navHolder.backButton.setOnClickListener(this);
			}

			if (!TextUtils.isEmpty(config.cbg)) {
				navHolder.navBar.setBackgroundColor(parseColorOr(config.cbg, Color.BLACK));
			}
			if (!TextUtils.isEmpty(config.cft)) {
				navHolder.titleView.setTextColor(defaultColor);
			}

			navHolder.shareButton.setColorFilter(defaultColor);
			navHolder.shareButton.setOnClickListener(this);
			// A share override from the URL takes precedence over the page setting.
			if (pageOptions.hasShareOverride ? pageOptions.shareOverride : pageConfig.share) {
				navHolder.shareButton.setVisibility(View.VISIBLE);
			}
			navHolder.moreButton.setColorFilter(defaultColor);
			navHolder.moreButton.setOnClickListener(this);
			if (pageConfig.actions != null && pageConfig.actions.size() > 0) {
				navHolder.moreButton.setVisibility(View.VISIBLE);
			}
			if (bindNavButton(pageConfig.right, navHolder.rightButton)) {
				navHolder.rightButton.setColorFilter(defaultColor);
			}
		}
		// The bar stays only if App.isFeatureEnabled(1, true) holds. After that the URL's nav
		// override decides if present, otherwise config feature 2.
		visible = visible && (
			pageOptions.hasNavOverride
			? pageOptions.navOverride
			: config.hasFeature(2)
		);
		if (!visible) {
			navHolder.navBar.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(config.csb)) {
			// Status bar color can only be set from Lollipop on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(parseColorOr(config.csb, Color.BLACK));
			}
		}
	}

	/**
	 * Builds the popup once per page config, using each action's list index as both item id and
	 * order; the click handler maps the order back into pageConfig.actions.
	 */
	private void showMoreMenu() {
		if (pageConfig.actions == null || pageConfig.actions.size() == 0) {
			Toast.makeText(this, "No Action Defined", Toast.LENGTH_LONG).show();
			return;
		}
		if (moreMenu == null) {
			moreMenu = new PopupMenu(WebActivity.this, navHolder.moreButton);

			for (int i = 0; i < pageConfig.actions.size(); i++) {
				NavAction action = pageConfig.actions.get(i);
				moreMenu.getMenu().add(0, i, i, action.title);
			}
			moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int index = item.getOrder();
						openNavAction(WebActivity.this.pageConfig.actions.get(index));
						return true;
					}
				});
		}
		moreMenu.show();
	}

	/**
	 * Shared by the NavBarListener setters. When App.isFeatureEnabled(1, true) is false the
	 * request is refused with a toast.
	 */
	void setViewVisible(boolean visible, View v) {
		if (!App.isFeatureEnabled(1, true)) {
			Toast.makeText(this, R.string.m_n_nav, Toast.LENGTH_LONG).show();
			return;
		}
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Any exception from Color.parseColor yields the fallback, e.g. "#FF0000" gives red while
	 * "red1", an empty string or null gives defColor.
	 */
	int parseColorOr(String color, int defColor) {
		try {
			defColor = Color.parseColor(color);
		} catch(Exception ee) {}
		return defColor;
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void setTitle(CharSequence title) {
		if (useNativeNav) {
			AppConfig config = App.getConfig();
			if (config != null) {
				if (!TextUtils.isEmpty(config.navLogo)) {
					return;
				}
				if (!TextUtils.isEmpty(config.title)) {
					navHolder.titleView.setText(config.title);
					return;
				}
			}
		}
		if (!pageConfig.showTitle) {
			return;
		}
		String text = (title == null ? "" : title.toString());
		if (text.startsWith("http://") || text.startsWith("https://")) {
			return;
		}
		if (webView.getUrl() != null && webView.getUrl().endsWith(text)) {
			return;
		}
		navHolder.titleView.setText(text);
	}

	@Override
	public void setNavBarVisible(boolean visible) {
		setViewVisible(visible, navHolder.navBar);
	}

	@Override
	public void setShareVisible(boolean visible) {
		setViewVisible(visible, navHolder.shareButton);
	}

	@Override
	public void setMoreVisible(boolean visible) {
		setViewVisible(visible, navHolder.moreButton);
	}

	/**
	 * Also stores the flag, so later scroll events toggle refresh only within the new setting.
	 */
	@Override
	public void setRefreshEnabled(boolean enabled) {
		if (!App.isFeatureEnabled(3, true)) {
			Toast.makeText(this, R.string.m_n, Toast.LENGTH_LONG).show();
			return;
		}
		refreshEnabled = enabled;
		refreshLayout.setEnabled(refreshEnabled);
	}

	/**
	 * Picks the page settings for a URL. The first matching rule in config.pages is applied to a
	 * copy of config.page; with no match config.page itself is used, and with no config.page a new
	 * default PageConfig. apply() runs on whichever results, and the cached more menu is dropped.
	 */
	void applyPageConfig(String url) {
		AppConfig config = App.getConfig();
		if (config == null) {
			return;
		}
		pageConfig = null;
		moreMenu = null;
		if (config.page != null) {
			if (config.pages != null && config.pages.size() > 0 ) {
				for (PageRule rule : config.pages) {
					if (rule.matches(url)) {
						pageConfig = config.page.copy();
						pageConfig.applyRule(rule);
						break;
					}
				}
			}
			if (pageConfig == null) {
				pageConfig = config.page;
			}
		}
		if (pageConfig == null) {
			pageConfig = new PageConfig();
		}
		pageConfig.apply();
	}
}
