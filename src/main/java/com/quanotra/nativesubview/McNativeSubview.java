/*
 * Places extra Android WebViews, each keyed by a string id, inside the parent container of the
 * main Cordova web view and positions them in CSS pixels scaled by screen density. Every
 * JavaScript action runs on the UI thread through executeUi, which answers with a state object or
 * an error message. Main-frame navigations in a child view are checked in order: a one-time
 * bypass, then a change-of-URL check against a whitelist, then scheme, host and regex rules.
 * Blocked navigations, popups and pushState/replaceState calls (reported by an injected history
 * bridge script) are passed to the page as events; each event is a javascript: URL run in the main
 * web view. Records stay in recordMap until close, reset or destroy tears them down, and cookies
 * go through the process-wide CookieManager, which is flushed on pause, on page finish and on
 * teardown.
 */
package com.quanotra.nativesubview;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request changes recordMap and the child views only inside the UI-thread runnable posted by
 * executeUi; the WebView clients below change the per-record state from WebView callbacks.
 */
public class McNativeSubview extends CordovaPlugin {
	private static final String TAG = "McNativeSubview";
	/**
	 * Gates both log and warn. With true, every trace is written to logcat, including URLs, header
	 * maps and cookie-related option objects.
	 */
	private static final boolean DEBUG = true;
	/**
	 * Id used when options are null or have a missing or empty id, so every call without an id
	 * addresses one shared subview.
	 */
	private static final String DEFAULT_VIEW_ID = "main";
	/**
	 * Put into a new record's interceptSchemes so that navigations to this scheme are reported
	 * rather than loaded, unless the caller supplies its own list.
	 */
	private static final String DEFAULT_SCHEME = "mc-shell";
	/**
	 * Marks window.prompt messages sent by the history bridge script; onJsPrompt handles only
	 * messages with this prefix and leaves all other prompts to the default behaviour.
	 */
	private static final String HISTORY_PROMPT_PREFIX = "__MC_NATIVE_SUBVIEW_HISTORY__:";

	/**
	 * Holds one record per view id. getOrCreateRecord adds entries and destroyRecord removes them.
	 */
	private final Map<String, NativeSubviewRecord> recordMap = new HashMap<>();
	/**
	 * Device pixels per CSS pixel. It stays at 1 until pluginInitialize reads the real value, and
	 * cssToDevicePx multiplies by it.
	 */
	private float density = 1f;

	@Override
	protected void pluginInitialize() {
		density = cordova.getActivity().getResources().getDisplayMetrics().density;
		log("pluginInitialize density=" + density);
		// CookieManager is a process-wide singleton, so this setting and every later cookie call
		// also affect the main Cordova web view.
		CookieManager.getInstance().setAcceptCookie(true);
	}

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
		if ("open".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return open(args.optJSONObject(0));
				}
			});
			return true;
		}

		if ("updateRect".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return updateRect(args.optJSONObject(0));
				}
			});
			return true;
		}

		if ("loadUrl".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return loadUrl(args.optJSONObject(0));
				}
			});
			return true;
		}

		if ("show".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return show(args.optJSONObject(0));
				}
			});
			return true;
		}

		if ("hide".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return hide(args.optJSONObject(0));
				}
			});
			return true;
		}

		if ("close".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return close(args.optJSONObject(0));
				}
			});
			return true;
		}

		if ("goBack".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return goBack(args.optJSONObject(0));
				}
			});
			return true;
		}

		if ("canGoBack".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return canGoBack(args.optJSONObject(0));
				}
			});
			return true;
		}

		if ("stop".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return stop(args.optJSONObject(0));
				}
			});
			return true;
		}

		if ("reload".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return reload(args.optJSONObject(0));
				}
			});
			return true;
		}

		if ("setCookies".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return setCookies(args.optJSONObject(0));
				}
			});
			return true;
		}

		if ("clearCookies".equals(action)) {
			executeUi(callbackContext, new UiAction() {
				@Override
				public JSONObject run() throws Exception {
					return clearCookies(args.optJSONObject(0));
				}
			});
			return true;
		}

		return false;
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		// Pauses every child WebView together with the activity, then flushes cookies so that
		// writes made during the session reach storage before the app goes to the background.
		for (final NativeSubviewRecord record : recordMap.values()) {
			if (record.webView != null) {
				record.webView.onPause();
			}
		}
		flushSharedCookies();
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		// Resumes the children that onPause paused.
		for (final NativeSubviewRecord record : recordMap.values()) {
			if (record.webView != null) {
				record.webView.onResume();
			}
		}
	}

	@Override
	public void onReset() {
		// Cookies are flushed before teardown, and closeAllSubviews sends a "closed" event for
		// each view through the main web view before the base reset runs.
		flushSharedCookies();
		closeAllSubviews();
		super.onReset();
	}

	@Override
	public void onDestroy() {
		// Same order as onReset: flush, then destroy the children and send their "closed" events,
		// then call the base class.
		flushSharedCookies();
		closeAllSubviews();
		super.onDestroy();
	}

	private void executeUi(final CallbackContext callbackContext, final UiAction action) {
		// WebView objects may only be touched on the UI thread, so every action body runs here. A
		// thrown exception becomes an error reply using its message, or toString() when the
		// message is null. For example, a missing view gives the error "Subview not found for id:
		// x".
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject response = action.run();
					callbackContext.success(response);
				} catch (Exception e) {
					Log.e(TAG, "executeUi action failed", e);
					callbackContext.error(e.getMessage() == null ? e.toString() : e.getMessage());
				}
			}
		});
	}

	private JSONObject open(JSONObject options) throws Exception {
		// Creates the record or reuses it, then applies the options in a fixed order: common
		// options, rect, visibility, and the URL last, so the interception rules are in place
		// before the first load. Rect keys that are absent become 0, so calling open again on an
		// existing id without a rect shrinks the view to 1x1 at 0,0. It is also made visible
		// unless hidden is true.
		JSONObject secureOptions = options != null ? options : new JSONObject();
		log("open options=" + secureOptions);
		NativeSubviewRecord record = getOrCreateRecord(secureOptions);
		applyCommonOptions(record, secureOptions);
		applyRect(record, secureOptions);
		applyVisibility(record, secureOptions);
		// Only the presence of the key is checked here; a null or empty value is then skipped
		// quietly inside loadUrlIntoSubview.
		if (secureOptions.has("url")) {
			loadUrlIntoSubview(
				record,
				secureOptions.optString("url", null),
				secureOptions.optJSONObject("headers"),
				secureOptions.optBoolean("skipInterceptionOnce", false)
			);
		}
		return buildState(record);
	}

	private JSONObject updateRect(JSONObject options) throws Exception {
		// Never creates a view. Any of left, top, width or height that is left out falls back to
		// 0, and width and height are then clamped to 1 px.
		NativeSubviewRecord record = requireRecord(options);
		log("updateRect id=" + record.viewId + " options=" + options);
		applyRect(record, options != null ? options : new JSONObject());
		return buildState(record);
	}

	private JSONObject loadUrl(JSONObject options) throws Exception {
		NativeSubviewRecord record = requireRecord(options);
		log("loadUrl id=" + record.viewId + " options=" + options);
		// Common options are applied before the URL is checked, so a call with an empty url still
		// changes the interception settings before it throws.
		applyCommonOptions(record, options != null ? options : new JSONObject());
		String url = options != null ? options.optString("url", null) : null;
		if (TextUtils.isEmpty(url)) {
			throw new JSONException("loadUrl requires a non-empty url");
		}
		// options cannot be null here, because a non-empty url was read from it.
		loadUrlIntoSubview(record, url, options.optJSONObject("headers"), options.optBoolean("skipInterceptionOnce", false));
		return buildState(record);
	}

	private JSONObject show(JSONObject options) throws Exception {
		NativeSubviewRecord record = requireRecord(options);
		log("show id=" + record.viewId);
		// show and hide switch between VISIBLE and INVISIBLE. INVISIBLE keeps the view's layout
		// space and its page, so showing it again does not reload anything.
		record.webView.setVisibility(View.VISIBLE);
		return buildState(record);
	}

	private JSONObject hide(JSONObject options) throws Exception {
		NativeSubviewRecord record = requireRecord(options);
		log("hide id=" + record.viewId);
		record.webView.setVisibility(View.INVISIBLE);
		return buildState(record);
	}

	private JSONObject close(JSONObject options) throws Exception {
		NativeSubviewRecord record = requireRecord(options);
		log("close id=" + record.viewId);
		// destroyRecord sends the "closed" event while the WebView is still alive. The reply is
		// then built by hand, because buildState reads the destroyed WebView.
		destroyRecord(record);
		JSONObject result = new JSONObject();
		result.put("id", record.viewId);
		result.put("closed", true);
		return result;
	}

	private JSONObject goBack(JSONObject options) throws Exception {
		NativeSubviewRecord record = requireRecord(options);
		// didGoBack is true only when canGoBack was true before goBack was called.
		boolean didGoBack = false;
		if (record.webView.canGoBack()) {
			record.webView.goBack();
			didGoBack = true;
		}
		JSONObject result = buildState(record);
		result.put("didGoBack", didGoBack);
		return result;
	}

	private JSONObject canGoBack(JSONObject options) throws Exception {
		NativeSubviewRecord record = requireRecord(options);
		JSONObject result = buildState(record);
		result.put("canGoBack", record.webView.canGoBack());
		return result;
	}

	private JSONObject stop(JSONObject options) throws Exception {
		NativeSubviewRecord record = requireRecord(options);
		record.webView.stopLoading();
		return buildState(record);
	}

	private JSONObject reload(JSONObject options) throws Exception {
		NativeSubviewRecord record = requireRecord(options);
		record.webView.reload();
		return buildState(record);
	}

	private JSONObject setCookies(JSONObject options) throws Exception {
		// Cookies come from a single "cookie" string and/or a "cookies" array, and all of them are
		// set for one url. count is the number of non-empty entries collected. For example, cookie
		// "a=1" with cookies ["b=2",""] sets two cookies and reports 2.
		JSONObject secureOptions = options != null ? options : new JSONObject();
		String url = secureOptions.optString("url", null);
		List<String> cookieList = readCookieList(secureOptions);
		CookieManager cookieManager = CookieManager.getInstance();
		JSONObject result = new JSONObject();

		if (TextUtils.isEmpty(url)) {
			throw new JSONException("setCookies requires a non-empty url");
		}

		if (cookieList.isEmpty()) {
			throw new JSONException("setCookies requires cookie or cookies");
		}

		for (String cookie : cookieList) {
			if (!TextUtils.isEmpty(cookie)) {
				cookieManager.setCookie(url, cookie);
			}
		}

		// Flushes so the new cookies reach storage at once and do not wait for the next pause or
		// page finish.
		flushCookies(cookieManager);

		result.put("url", url);
		result.put("count", cookieList.size());
		result.put("success", true);
		return result;
	}

	private JSONObject clearCookies(JSONObject options) throws Exception {
		// Ignores its options and removes every cookie, session cookies included, from the shared
		// CookieManager, which every web view in the process uses, including the main Cordova one.
		CookieManager cookieManager = CookieManager.getInstance();
		JSONObject result = new JSONObject();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookies(null);
			cookieManager.removeSessionCookies(null);
		} else {
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
		}

		flushCookies(cookieManager);

		result.put("success", true);
		result.put("scope", "all");
		return result;
	}

	private NativeSubviewRecord getOrCreateRecord(JSONObject options) throws Exception {
		// Only a new record gets a WebView. An existing id returns the same record, with its
		// interception lists and page untouched.
		String viewId = getViewId(options);
		NativeSubviewRecord record = recordMap.get(viewId);
		if (record != null) {
			log("reuse existing record id=" + viewId);
			return record;
		}

		ViewGroup rootContainer = getRootContainer();
		record = new NativeSubviewRecord();
		record.viewId = viewId;
		record.webView = buildChildWebView(record);
		// Added with a 1x1 placeholder size that applyRect replaces. Appending puts the view last
		// among the container's children, so it draws above the main web view.
		rootContainer.addView(record.webView, new FrameLayout.LayoutParams(1, 1));
		log("created record id=" + viewId + " root=" + rootContainer.getClass().getName() + " child=" + record.webView);
		recordMap.put(viewId, record);
		// Runs after creation only. In open, applyCommonOptions comes afterwards, so a caller's
		// interceptSchemes array replaces the default, and an empty array removes it.
		applyDefaultInterception(record);
		return record;
	}

	private NativeSubviewRecord requireRecord(JSONObject options) throws Exception {
		// Never creates a record. The JSONException it throws becomes the error reply in
		// executeUi.
		String viewId = getViewId(options);
		NativeSubviewRecord record = recordMap.get(viewId);
		if (record == null || record.webView == null) {
			throw new JSONException("Subview not found for id: " + viewId);
		}
		return record;
	}

	private WebView buildChildWebView(final NativeSubviewRecord record) {
		// New views start INVISIBLE, and open's applyVisibility decides whether they are shown.
		// setSupportMultipleWindows(true) together with automatic window opening is what makes
		// WebView call onCreateWindow for window.open and target=_blank.
		WebView webView = new WebView(cordova.getActivity());
		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAllowContentAccess(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setSupportMultipleWindows(true);
		settings.setMediaPlaybackRequiresUserGesture(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// setWebContentsDebuggingEnabled is static, so in debuggable builds it turns on remote
			// debugging for every WebView in the process.
			ApplicationInfo appInfo = cordova.getActivity().getApplicationInfo();
			if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		// The preference value is joined with no separator, so it must start with its own space if
		// one is wanted.
		String appendUserAgent = preferences.getString("AppendUserAgent", null);
		if (appendUserAgent != null) {
			settings.setUserAgentString(settings.getUserAgentString() + appendUserAgent);
		}
		log("buildChildWebView id=" + record.viewId + " ua=" + settings.getUserAgentString());

		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		webView.setBackgroundColor(Color.WHITE);
		webView.setVisibility(View.INVISIBLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Third-party cookie acceptance is set per WebView from Lollipop on.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Both clients hold this record, so their callbacks update this view's currentUrl and
		// title and send events tagged with its id.
		webView.setWebChromeClient(new NativeSubviewChromeClient(record));
		webView.setWebViewClient(new NativeSubviewClient(record));
		return webView;
	}

	private void applyCommonOptions(NativeSubviewRecord record, JSONObject options) {
		// Only keys that are present change state; absent keys keep their earlier values, so a
		// loadUrl call carrying only a url leaves the rules as they were. Each list present in
		// options is replaced as a whole and never merged. Schemes and hosts are lowercased to
		// match the lowercased URI parts in shouldIntercept, while whitelist entries keep their
		// case because they are compared case-sensitively.
		if (options == null) {
			return;
		}

		if (options.has("interceptAll")) {
			record.interceptAll = options.optBoolean("interceptAll", false);
		}

		if (options.has("notifyOnLoadStart")) {
			// A key that is present but not a boolean falls back to true.
			record.notifyOnLoadStart = options.optBoolean("notifyOnLoadStart", true);
		}

		if (options.has("interceptSchemes")) {
			replaceStringList(record.interceptSchemes, options.optJSONArray("interceptSchemes"), true);
		}

		if (options.has("interceptHosts")) {
			replaceStringList(record.interceptHosts, options.optJSONArray("interceptHosts"), true);
		}

		if (options.has("interceptRegexes")) {
			replaceRegexList(record.interceptRegexes, options.optJSONArray("interceptRegexes"));
		}

		if (options.has("urlChangeWhitelist")) {
			replaceStringList(record.urlChangeWhitelist, options.optJSONArray("urlChangeWhitelist"), false);
		}
		warn("applyCommonOptions id=" + record.viewId + " interceptAll=" + record.interceptAll
			+ " interceptSchemes=" + record.interceptSchemes
			+ " interceptHosts=" + record.interceptHosts
			+ " interceptRegexes=" + record.interceptRegexes
			+ " urlChangeWhitelist=" + record.urlChangeWhitelist);

		if (options.has("backgroundColor")) {
			// An unparsable colour falls back to white rather than throwing.
			int backgroundColor = parseColor(options.optString("backgroundColor", "#FFFFFF"), Color.WHITE);
			record.webView.setBackgroundColor(backgroundColor);
		}
	}

	private void applyRect(NativeSubviewRecord record, JSONObject options) throws JSONException {
		// Each value is read from the nested "rect" object first, then from the top-level options,
		// and otherwise is 0. Values are converted and rounded by cssToDevicePx. For example, at
		// density 3, rect {left:10.2, width:0} gives left round(30.6)=31 and width max(1,0)=1.
		JSONObject rect = options == null ? null : options.optJSONObject("rect");

		double leftCss = readCssDouble(rect, options, "left");
		double topCss = readCssDouble(rect, options, "top");
		double widthCss = readCssDouble(rect, options, "width");
		double heightCss = readCssDouble(rect, options, "height");

		int left = cssToDevicePx(leftCss);
		int top = cssToDevicePx(topCss);
		int width = Math.max(1, cssToDevicePx(widthCss));
		int height = Math.max(1, cssToDevicePx(heightCss));

		ViewGroup.LayoutParams layoutParams = record.webView.getLayoutParams();
		// getOrCreateRecord adds the view with FrameLayout params, so this fallback is only needed
		// when the view has none.
		if (layoutParams == null) {
			layoutParams = new FrameLayout.LayoutParams(width, height);
		}

		layoutParams.width = width;
		layoutParams.height = height;
		record.webView.setLayoutParams(layoutParams);
		// Position is set with setX/setY rather than layout margins, while the size goes through
		// the layout params.
		record.webView.setX(left);
		record.webView.setY(top);
		log("applyRect id=" + record.viewId + " css=(" + leftCss + "," + topCss + "," + widthCss + "," + heightCss + ")"
			+ " px=(" + left + "," + top + "," + width + "," + height + ")");
	}

	private void applyVisibility(NativeSubviewRecord record, JSONObject options) {
		// The view is visible unless hidden is true. Only open calls this; the show and hide
		// actions set visibility directly.
		boolean hidden = options != null && options.optBoolean("hidden", false);
		record.webView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		log("applyVisibility id=" + record.viewId + " hidden=" + hidden + " actual=" + record.webView.getVisibility());
	}

	private void loadUrlIntoSubview(NativeSubviewRecord record, String url, JSONObject headers, boolean skipInterceptionOnce) throws JSONException {
		// An empty url does nothing and does not clear an earlier bypass URL.
		if (TextUtils.isEmpty(url)) {
			log("loadUrlIntoSubview skip empty url for id=" + record.viewId);
			return;
		}
		if (skipInterceptionOnce) {
			// Arms the one-time bypass that handleNavigation checks first, so the first main-frame
			// navigation whose URL starts with this url is let through even if a rule would block
			// it.
			record.bypassInterceptionUrl = url;
		}
		// currentUrl is set to the target before loading, so later change-of-URL checks compare
		// against the requested page rather than the one being left.
		record.currentUrl = url;
		Map<String, String> headerMap = jsonToMap(headers);
		log("loadUrlIntoSubview id=" + record.viewId + " url=" + url + " skipInterceptionOnce=" + skipInterceptionOnce + " headers=" + headerMap);
		// An empty header map uses the plain loadUrl overload; otherwise the values are sent as
		// extra request headers.
		if (headerMap.isEmpty()) {
			record.webView.loadUrl(url);
		} else {
			record.webView.loadUrl(url, headerMap);
		}
	}

	private void destroyRecord(NativeSubviewRecord record) {
		// The order matters. The "closed" event is built first, because buildState reads the live
		// WebView. Then the view is detached, loading is stopped, the clients are cleared so no
		// callbacks reach this record during destroy, the view is destroyed, and the map entry is
		// removed.
		if (record == null || record.webView == null) {
			return;
		}
		log("destroyRecord id=" + record.viewId);
		notifyEvent(record, "closed", null);

		ViewGroup parent = (ViewGroup) record.webView.getParent();
		if (parent != null) {
			parent.removeView(record.webView);
		}

		record.webView.stopLoading();
		record.webView.setWebChromeClient(null);
		record.webView.setWebViewClient(null);
		record.webView.destroy();
		recordMap.remove(record.viewId);
	}

	private void closeAllSubviews() {
		// Copies the values first, because destroyRecord removes entries from recordMap while the
		// loop runs, which would break iteration over the live view.
		List<NativeSubviewRecord> records = new ArrayList<>(recordMap.values());
		for (NativeSubviewRecord record : records) {
			destroyRecord(record);
		}
		recordMap.clear();
	}

	private ViewGroup getRootContainer() throws JSONException {
		// webView here is the plugin's main Cordova web view; its parent becomes the container for
		// every child. If that parent is not a ViewGroup, open fails with this message.
		View parent = (View) webView.getView().getParent();
		if (parent instanceof ViewGroup) {
			return (ViewGroup) parent;
		}

		throw new JSONException("Main Cordova WebView parent is not a ViewGroup");
	}

	private void notifyEvent(NativeSubviewRecord record, String type, JSONObject extra) {
		try {
			// The payload is buildState plus the extra keys, and extra keys overwrite same-named
			// state keys. For example, a navigate event's "url" replaces the page URL with the
			// target. The script checks each namespace step, so it does nothing when the
			// JavaScript side is not loaded. The event goes to the main web view, not the subview,
			// and a JSONException drops it silently.
			JSONObject payload = buildState(record);
			if (extra != null) {
				Iterator<String> keys = extra.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					payload.put(key, extra.opt(key));
				}
			}

			String javascript = "window.cordova&&cordova.plugins&&cordova.plugins.mcNativeSubview&&cordova.plugins.mcNativeSubview._dispatchNativeEvent("
				+ JSONObject.quote(type) + "," + payload.toString() + ");";
			log("notifyEvent id=" + record.viewId + " event=" + type + " payload=" + payload);
			// WebView percent-decodes a javascript: URL before running it, so '%' travels as "%25".
			webView.loadUrl("javascript:" + javascript.replace("%", "%25"));
		} catch (JSONException ignore) {}
	}

	private void log(String message) {
		if (DEBUG) {
			Log.d(TAG, message);
		}
	}

	private void warn(String message) {
		if (DEBUG) {
			Log.w(TAG, message);
		}
	}

	private JSONObject buildState(NativeSubviewRecord record) throws JSONException {
		// url comes from WebView.getUrl() rather than record.currentUrl, and title from the last
		// onReceivedTitle; both become "" when null.
		JSONObject result = new JSONObject();
		result.put("id", record.viewId);
		result.put("url", valueOrEmpty(record.webView.getUrl()));
		result.put("title", valueOrEmpty(record.currentTitle));
		result.put("canGoBack", record.webView.canGoBack());
		result.put("canGoForward", record.webView.canGoForward());
		result.put("visible", record.webView.getVisibility() == View.VISIBLE);
		return result;
	}

	private boolean shouldIntercept(NativeSubviewRecord record, String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		if (record.interceptAll) {
			return true;
		}

		Uri uri = Uri.parse(url);
		String scheme = lower(uri.getScheme());
		String host = lower(uri.getHost());

		if (!TextUtils.isEmpty(scheme) && record.interceptSchemes.contains(scheme)) {
			return true;
		}

		if (!TextUtils.isEmpty(host) && record.interceptHosts.contains(host)) {
			return true;
		}

		for (Pattern pattern : record.interceptRegexes) {
			if (pattern.matcher(url).find()) {
				return true;
			}
		}

		return false;
	}

	// Lets the first navigation that starts with the URL loaded with skipInterceptionOnce pass through.
	private boolean consumeBypassInterception(NativeSubviewRecord record, String url) {
		if (record == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(record.bypassInterceptionUrl)) {
			return false;
		}

		if (url.startsWith(record.bypassInterceptionUrl)) {
			record.bypassInterceptionUrl = null;
			return true;
		}

		return false;
	}

	private boolean shouldRouteChangedNavigation(NativeSubviewRecord record, String targetUrl) {
		if (record == null || TextUtils.isEmpty(targetUrl)) {
			return false;
		}

		String currentUrl = valueOrEmpty(record.currentUrl);
		if (TextUtils.isEmpty(currentUrl)) {
			return false;
		}

		if (matchesUrlChangeWhitelist(record, targetUrl)) {
			warn("shouldRouteChangedNavigation allow-by-whitelist id=" + record.viewId + " currentUrl=" + currentUrl + " targetUrl=" + targetUrl);
			return false;
		}

		boolean shouldRoute = !TextUtils.equals(currentUrl, targetUrl);
		warn("shouldRouteChangedNavigation id=" + record.viewId
			+ " currentUrl=" + currentUrl
			+ " targetUrl=" + targetUrl
			+ " shouldRoute=" + shouldRoute);
		return shouldRoute;
	}

	private boolean matchesUrlChangeWhitelist(NativeSubviewRecord record, String targetUrl) {
		// Returns true on the first whitelist entry that matches; an empty whitelist never
		// matches.
		if (record == null || TextUtils.isEmpty(targetUrl)) {
			return false;
		}

		for (String pattern : record.urlChangeWhitelist) {
			if (matchesWhitelistPattern(pattern, targetUrl)) {
				warn("matchesUrlChangeWhitelist matched id=" + record.viewId + " pattern=" + pattern + " url=" + targetUrl);
				return true;
			}
		}
		warn("matchesUrlChangeWhitelist miss id=" + record.viewId + " whitelist=" + record.urlChangeWhitelist + " url=" + targetUrl);
		return false;
	}

	private boolean matchesWhitelistPattern(String pattern, String targetUrl) {
		if (TextUtils.isEmpty(pattern) || TextUtils.isEmpty(targetUrl)) {
			return false;
		}

		if (pattern.indexOf('*') >= 0) {
			String regex = buildWhitelistRegex(pattern);
			try {
				boolean matched = Pattern.compile(regex).matcher(targetUrl).matches();
				warn("matchesWhitelistPattern glob pattern=" + pattern + " regex=" + regex + " url=" + targetUrl + " matched=" + matched);
				return matched;
			} catch (PatternSyntaxException e) {
				warn("matchesWhitelistPattern invalid pattern=" + pattern + " regex=" + regex + " url=" + targetUrl + " error=" + e.getMessage());
				return false;
			}
		}

		boolean exactMatched = TextUtils.equals(targetUrl, pattern);
		warn("matchesWhitelistPattern exact pattern=" + pattern + " url=" + targetUrl + " matched=" + exactMatched);
		return exactMatched;
	}

	// Turns a glob with '*' wildcards into an anchored regex, quoting the literal parts.
	private String buildWhitelistRegex(String pattern) {
		StringBuilder regexBuilder = new StringBuilder("^");
		int start = 0;
		for (int i = 0; i < pattern.length(); i++) {
			if (pattern.charAt(i) != '*') {
				continue;
			}

			if (i > start) {
				regexBuilder.append(Pattern.quote(pattern.substring(start, i)));
			}
			regexBuilder.append(".*");
			start = i + 1;
		}

		if (start < pattern.length()) {
			regexBuilder.append(Pattern.quote(pattern.substring(start)));
		}

		regexBuilder.append("$");
		return regexBuilder.toString();
	}

	// Script that reports pushState/replaceState/popstate/hashchange to native code through window.prompt.
	private String historyBridgeScript() {
		// The window flag stops the wrappers from being installed twice on one document. A
		// pushState or replaceState call with a url that is empty, missing or not resolvable goes
		// through unchecked. Only the answer "deny" stops the call; any other answer, or an
		// exception thrown by prompt, lets it run, after which sync reports the new location.
		// popstate and hashchange only sync. Because onPageFinished injects the script, history
		// calls made before then are not wrapped.
		return "(function(){"
			+ "if(window.__mcNativeSubviewHistoryBridgeInstalled__){return;}"
			+ "window.__mcNativeSubviewHistoryBridgeInstalled__=true;"
			+ "var prefix=" + JSONObject.quote(HISTORY_PROMPT_PREFIX) + ";"
			+ "var originalPushState=history.pushState;"
			+ "var originalReplaceState=history.replaceState;"
			+ "function send(payload){"
			+ "try{"
			+ "var result=window.prompt(prefix+JSON.stringify(payload),'');"
			+ "return result!=='deny';"
			+ "}catch(error){"
			+ "return true;"
			+ "}"
			+ "}"
			+ "function sync(){"
			+ "send({type:'sync',currentUrl:location.href});"
			+ "}"
			+ "function wrap(type,original){"
			+ "return function(state,title,url){"
			+ "if(url===null||typeof url==='undefined'||url===''){"
			+ "return original.apply(this,arguments);"
			+ "}"
			+ "var targetUrl;"
			+ "try{targetUrl=new URL(url,location.href).href;}"
			+ "catch(error){return original.apply(this,arguments);}"
			+ "var currentUrl=location.href;"
			+ "if(targetUrl!==currentUrl&&!send({type:type,currentUrl:currentUrl,targetUrl:targetUrl})){"
			+ "return;"
			+ "}"
			+ "var result=original.apply(this,arguments);"
			+ "sync();"
			+ "return result;"
			+ "};"
			+ "}"
			+ "history.pushState=wrap('pushState',originalPushState);"
			+ "history.replaceState=wrap('replaceState',originalReplaceState);"
			+ "window.addEventListener('popstate',sync);"
			+ "window.addEventListener('hashchange',sync);"
			+ "})();";
	}

	private void replaceStringList(List<String> target, JSONArray array, boolean lowerCase) {
		// The list is cleared first, so a null array or one that is not an array leaves it empty.
		// Null and empty entries are skipped.
		target.clear();
		if (array == null) {
			return;
		}

		for (int i = 0; i < array.length(); i++) {
			String value = array.optString(i, null);
			if (!TextUtils.isEmpty(value)) {
				target.add(lowerCase ? lower(value) : value);
			}
		}
	}

	private List<String> readCookieList(JSONObject options) {
		// The single "cookie" comes first, then the non-empty entries of "cookies"; the result is
		// empty when neither is given.
		List<String> result = new ArrayList<>();
		if (options == null) {
			return result;
		}

		String single = options.optString("cookie", null);
		if (!TextUtils.isEmpty(single)) {
			result.add(single);
		}

		JSONArray cookies = options.optJSONArray("cookies");
		if (cookies == null) {
			return result;
		}

		for (int i = 0; i < cookies.length(); i++) {
			String value = cookies.optString(i, null);
			if (!TextUtils.isEmpty(value)) {
				result.add(value);
			}
		}

		return result;
	}

	private void flushCookies(CookieManager cookieManager) {
		if (cookieManager == null) {
			return;
		}

		// From Lollipop on, CookieManager.flush is enough. Earlier versions need a
		// CookieSyncManager, and getInstance requires createInstance to have been called first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.flush();
			return;
		}

		CookieSyncManager.createInstance(cordova.getActivity());
		CookieSyncManager.getInstance().sync();
	}

	private void flushSharedCookies() {
		flushCookies(CookieManager.getInstance());
	}

	private void replaceRegexList(List<Pattern> target, JSONArray array) {
		// Entries that fail to compile are dropped silently. The rest are compiled without flags,
		// so matching is case-sensitive.
		target.clear();
		if (array == null) {
			return;
		}

		for (int i = 0; i < array.length(); i++) {
			String value = array.optString(i, null);
			if (TextUtils.isEmpty(value)) {
				continue;
			}

			try {
				target.add(Pattern.compile(value));
			} catch (PatternSyntaxException ignore) {}
		}
	}

	private void applyDefaultInterception(NativeSubviewRecord record) {
		// Adds the default scheme only when the list is empty, which for a new record it always
		// is.
		if (record.interceptSchemes.isEmpty()) {
			record.interceptSchemes.add(DEFAULT_SCHEME);
		}
	}

	private String getViewId(JSONObject options) {
		// optString turns a non-string id into text, so id 5 selects the view "5".
		if (options == null) {
			return DEFAULT_VIEW_ID;
		}

		String id = options.optString("id", DEFAULT_VIEW_ID);
		return TextUtils.isEmpty(id) ? DEFAULT_VIEW_ID : id;
	}

	private Map<String, String> jsonToMap(JSONObject object) throws JSONException {
		// Values are turned into strings and JSON nulls are skipped. For example,
		// {"X-A":1,"X-B":null} becomes {"X-A":"1"}.
		Map<String, String> result = new HashMap<>();
		if (object == null) {
			return result;
		}

		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = object.opt(key);
			if (value == null || value == JSONObject.NULL) {
				continue;
			}
			result.put(key, String.valueOf(value));
		}
		return result;
	}

	private int parseColor(String color, int defaultColor) {
		try {
			// "transparent" is accepted in any case; any other text goes to Color.parseColor, and
			// every parse failure returns the default.
			if ("transparent".equalsIgnoreCase(color)) {
				return Color.TRANSPARENT;
			}
			return Color.parseColor(color);
		} catch (Exception ignore) {
			return defaultColor;
		}
	}

	private int cssToDevicePx(double cssValue) {
		// Math.round rounds halves up. For example, 10.5 CSS px at density 1 gives 11, and 100 at
		// density 2.75 gives 275.
		return (int) Math.round(cssValue * density);
	}

	private double readCssDouble(JSONObject rect, JSONObject options, String key) {
		// optDouble gives the fallback 0 for values that cannot be read as numbers; org.json
		// converts numeric strings.
		if (rect != null && rect.has(key)) {
			return rect.optDouble(key, 0);
		}

		if (options != null && options.has(key)) {
			return options.optDouble(key, 0);
		}

		return 0;
	}

	private String lower(String value) {
		// Locale.US keeps lowercasing the same on every device, whatever the locale's case rules.
		return value == null ? null : value.toLowerCase(Locale.US);
	}

	private String valueOrEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * currentUrl is kept apart from WebView.getUrl(). It is set when a load is requested, when a
	 * page starts or finishes, and on bridge sync, and it drives the change-of-URL routing.
	 * bypassInterceptionUrl is one-shot and cleared when used.
	 */
	private static final class NativeSubviewRecord {
		String viewId;
		WebView webView;
		String currentUrl;
		String currentTitle;
		String bypassInterceptionUrl;
		boolean interceptAll;
		boolean notifyOnLoadStart = true;
		final List<String> interceptSchemes = new ArrayList<>();
		final List<String> interceptHosts = new ArrayList<>();
		final List<Pattern> interceptRegexes = new ArrayList<>();
		final List<String> urlChangeWhitelist = new ArrayList<>();
	}

	/**
	 * The body runs on the UI thread, and the object it returns becomes the success payload.
	 */
	private interface UiAction {
		JSONObject run() throws Exception;
	}

	private final class NativeSubviewChromeClient extends WebChromeClient {
		private final NativeSubviewRecord record;

		private NativeSubviewChromeClient(NativeSubviewRecord record) {
			this.record = record;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			record.currentTitle = title;
			log("onReceivedTitle id=" + record.viewId + " title=" + title);
			notifyEvent(record, "titlechange", null);
			super.onReceivedTitle(view, title);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			if (!TextUtils.isEmpty(message) && message.startsWith(HISTORY_PROMPT_PREFIX)) {
				JSONObject request;
				try {
					request = new JSONObject(message.substring(HISTORY_PROMPT_PREFIX.length()));
				} catch (JSONException ignore) {
					return super.onJsPrompt(view, url, message, defaultValue, result);
				}

				try {
					result.confirm(handleHistoryPromptRequest(request));
				} catch (Exception e) {
					Log.e(TAG, "handle history prompt failed id=" + record.viewId, e);
					result.confirm("allow");
				}
				return true;
			}

			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		private String handleHistoryPromptRequest(JSONObject request) {
			String type = request.optString("type", "");
			if ("sync".equals(type)) {
				String currentUrl = request.optString("currentUrl", "");
				if (!TextUtils.isEmpty(currentUrl)) {
					record.currentUrl = currentUrl;
				}
				return "allow";
			}

			if (!"pushState".equals(type) && !"replaceState".equals(type)) {
				return "allow";
			}

			String currentUrl = request.optString("currentUrl", "");
			String targetUrl = request.optString("targetUrl", "");
			if (TextUtils.isEmpty(targetUrl)
				|| TextUtils.equals(currentUrl, targetUrl)
				|| matchesUrlChangeWhitelist(record, targetUrl)) {
				return "allow";
			}

			JSONObject extra = new JSONObject();
			try {
				extra.put("url", targetUrl);
				extra.put("source", "url-change");
				extra.put("navigationType", type);
				extra.put("intercepted", true);
			} catch (JSONException ignore) {}
			// The "deny" answer makes the script skip the original pushState/replaceState, so the
			// page stays where it is. The navigation is left for the page to handle through the
			// "navigate" event.
			notifyEvent(record, "navigate", extra);
			return "deny";
		}

		@Override
		public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
			WebView tempWebView = new WebView(view.getContext());
			tempWebView.setWebViewClient(new WebViewClient() {
				private boolean handled;

				@Override
				public boolean shouldOverrideUrlLoading(WebView childWebView, String url) {
					if (!handled) {
						handled = true;
						routePopupUrl(record, url, isDialog, isUserGesture);
						cleanupTemporaryWebView(childWebView);
					}
					// Returning true cancels the load in the throwaway view, even after it has
					// been handled.
					return true;
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView childWebView, WebResourceRequest request) {
					String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
					if (!handled) {
						handled = true;
						routePopupUrl(record, url, isDialog, isUserGesture);
						cleanupTemporaryWebView(childWebView);
					}
					return true;
				}

				@Override
				public void onPageStarted(WebView childWebView, String url, Bitmap favicon) {
					if (!handled) {
						handled = true;
						routePopupUrl(record, url, isDialog, isUserGesture);
						cleanupTemporaryWebView(childWebView);
					}
				}
			});

			// Setting the transport's WebView and sending the message is what makes WebView start
			// loading the popup into tempWebView, which triggers the callbacks above.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(tempWebView);
			resultMsg.sendToTarget();
			return true;
		}
	}

	private final class NativeSubviewClient extends WebViewClient {
		private final NativeSubviewRecord record;

		private NativeSubviewClient(NativeSubviewRecord record) {
			this.record = record;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The legacy overload has no frame information, so every navigation is treated as
			// main-frame.
			return handleNavigation(view, url, true);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
			// Below N, or with a null request, the navigation is treated as main-frame and so goes
			// through the rules.
			boolean isMainFrame = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
				|| request == null
				|| request.isForMainFrame();
			return handleNavigation(view, url, isMainFrame);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Keeping currentUrl equal to the loading page means the next navigation is compared
			// with it; the redirects and links that follow are then routed unless they are
			// whitelisted or bypassed.
			record.currentUrl = url;
			log("onPageStarted id=" + record.viewId + " url=" + url);
			if (record.notifyOnLoadStart) {
				notifyEvent(record, "loadstart", null);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			record.currentUrl = url;
			log("onPageFinished id=" + record.viewId + " url=" + url + " title=" + record.currentTitle);
			super.onPageFinished(view, url);
			// The bridge is injected after every finished load. Its installed flag stops double
			// wrapping if finish fires twice for one document. Cookies are flushed before
			// loadfinish so the page can rely on them.
			view.evaluateJavascript(historyBridgeScript(), null);
			flushSharedCookies();
			notifyEvent(record, "loadfinish", null);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Below M the platform calls this overload directly, so each error here sends one
			// loaderror event.
			warn("onReceivedError legacy id=" + record.viewId + " code=" + errorCode + " desc=" + description + " url=" + failingUrl);
			JSONObject extra = new JSONObject();
			try {
				extra.put("errorCode", errorCode);
				extra.put("description", valueOrEmpty(description));
				extra.put("url", valueOrEmpty(failingUrl));
			} catch (JSONException ignore) {}
			notifyEvent(record, "loaderror", extra);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// On M, below N, every error counts as main-frame. From M on, main-frame errors are
			// reported here, and other errors go to the default.
			boolean isMainFrame = request == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || request.isForMainFrame();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isMainFrame) {
				warn("onReceivedError modern id=" + record.viewId
					+ " code=" + (error != null ? error.getErrorCode() : -1)
					+ " desc=" + (error != null && error.getDescription() != null ? error.getDescription().toString() : "")
					+ " url=" + (request != null && request.getUrl() != null ? request.getUrl().toString() : ""));
				JSONObject extra = new JSONObject();
				try {
					extra.put("errorCode", error != null ? error.getErrorCode() : -1);
					extra.put("description", error != null && error.getDescription() != null ? error.getDescription().toString() : "");
					extra.put("url", request != null && request.getUrl() != null ? request.getUrl().toString() : "");
				} catch (JSONException ignore) {}
				notifyEvent(record, "loaderror", extra);
			} else {
				// The default hands main-frame errors on to the legacy override, which would send loaderror again.
				super.onReceivedError(view, request, error);
			}
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			boolean isMainFrame = request == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || request.isForMainFrame();
			// HTTP error statuses are only logged; the page gets no event for them.
			if (isMainFrame) {
				warn("onReceivedHttpError id=" + record.viewId
					+ " status=" + (errorResponse != null ? errorResponse.getStatusCode() : -1)
					+ " reason=" + (errorResponse != null ? errorResponse.getReasonPhrase() : "")
					+ " url=" + (request != null && request.getUrl() != null ? request.getUrl().toString() : ""));
			}
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			warn("onReceivedSslError id=" + record.viewId + " error=" + error);
			// The default WebViewClient handling cancels the load on an SSL error; here it is only
			// logged as well.
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			warn("onRenderProcessGone id=" + record.viewId + " didCrash=" + (detail != null && detail.didCrash()));
			return super.onRenderProcessGone(view, detail);
		}

		private boolean handleNavigation(WebView view, String url, boolean isMainFrame) {
			warn("handleNavigation enter id=" + record.viewId
				+ " currentUrl=" + record.currentUrl
				+ " targetUrl=" + url
				+ " isMainFrame=" + isMainFrame);

			if (!isMainFrame) {
				return false;
			}

			if (consumeBypassInterception(record, url)) {
				log("handleNavigation bypass id=" + record.viewId + " url=" + url);
				return false;
			}

			if (shouldRouteChangedNavigation(record, url)) {
				log("handleNavigation url-change id=" + record.viewId + " from=" + record.currentUrl + " to=" + url);
				JSONObject extra = new JSONObject();
				try {
					extra.put("url", valueOrEmpty(url));
					extra.put("source", "url-change");
					extra.put("intercepted", true);
				} catch (JSONException ignore) {}
				notifyEvent(record, "navigate", extra);
				return true;
			}

			boolean shouldRoute = shouldIntercept(record, url);
			if (!shouldRoute) {
				log("handleNavigation allow id=" + record.viewId + " url=" + url);
				return false;
			}

			log("handleNavigation intercept id=" + record.viewId + " url=" + url);

			JSONObject extra = new JSONObject();
			try {
				extra.put("url", valueOrEmpty(url));
				extra.put("source", "request");
				extra.put("intercepted", true);
			} catch (JSONException ignore) {}

			notifyEvent(record, "navigate", extra);
			return true;
		}
	}

	private void routePopupUrl(NativeSubviewRecord record, String url, boolean isDialog, boolean isUserGesture) {
		// An empty popup URL is dropped without an event. Otherwise the event carries the opener's
		// record state plus the popup details.
		if (TextUtils.isEmpty(url)) {
			return;
		}

		JSONObject extra = new JSONObject();
		try {
			extra.put("url", url);
			extra.put("source", "popup");
			extra.put("isDialog", isDialog);
			extra.put("isUserGesture", isUserGesture);
			extra.put("intercepted", true);
		} catch (JSONException ignore) {}

		notifyEvent(record, "newwindow", extra);
	}

	private void cleanupTemporaryWebView(WebView webView) {
		// Runs from inside this view's own client callback. The clients are cleared before destroy
		// so no further callbacks reach the anonymous client.
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
	}
}
