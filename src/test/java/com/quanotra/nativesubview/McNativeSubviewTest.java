/*
 * Drives the McNativeSubview plugin, which places extra WebViews beside the Cordova WebView in the
 * same parent and keys them by id. Tests cover placing, hiding and closing; loading and history;
 * which navigations are intercepted; a prompt-based bridge for history.pushState and replaceState;
 * popups; events sent to the page; cookies; and following the activity's lifecycle. Events reach
 * the page as javascript: URLs calling _dispatchNativeEvent, which the event helper decodes.
 */
package com.quanotra.nativesubview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanotra.MobileCampus.cufenew.AppTest;

import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * xhdpi means density 2, so rect values in dp double: width 100.4 gives 200.8, rounded to 201, and
 * top 20 gives y 40.
 */
@Config(qualifiers = "xhdpi")
public class McNativeSubviewTest extends AppTest {
    private static final String SUB = "McNativeSubview";
    private static final String PROMPT = "__MC_NATIVE_SUBVIEW_HISTORY__:";

    private JSONObject ok(String action, String options) throws Exception {
        PluginResult result = exec(SUB, action, "[" + options + "]");
        // The result message is the assertion text, so a failing call shows the plugin's error.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private String error(String action, String options) throws Exception {
        PluginResult result = exec(SUB, action, "[" + options + "]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    /** The subview: the last WebView beside the Cordova WebView. */
    private WebView subview() {
        // Subviews are added to the Cordova WebView's parent after it, so the last child is the
        // newest subview, or null when only the Cordova WebView is there.
        ViewGroup root = (ViewGroup) cordovaWebView().getParent();
        View last = root.getChildAt(root.getChildCount() - 1);
        return last == cordovaWebView() ? null : (WebView) last;
    }

    /** The payload of the last event sent to the page, which must be of this type, decoded as WebView does. */
    private JSONObject event(String type) throws Exception {
        // lastJs is the URL-encoded javascript: URL, so it is decoded once before the JSON payload
        // is cut out between the head and the last two characters.
        String js = Uri.decode(lastJs());
        String head = "_dispatchNativeEvent(" + JSONObject.quote(type) + ",";
        int start = js.indexOf(head);
        assertTrue(js, js.startsWith("javascript:") && start > 0);
        return new JSONObject(js.substring(start + head.length(), js.length() - 2));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private boolean navigate(WebView view, String url) {
        // true means the subview cancelled the load and reported it; false lets the WebView load
        // the URL.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, true));
    }

    private String prompt(WebView view, String message) {
        String[] answer = new String[1];
        // The receiver keeps the string passed to confirm; an unhandled prompt makes this return
        // null.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        return chrome.onJsPrompt(view, view.getUrl(), message, "", result) ? answer[0] : null;
    }

    @Test
    public void openPlacesShowsHidesAndClosesSubviews() throws Exception {
        launch(false);
        JSONObject opened = ok("open", "{'id':'news','rect':{'left':10,'top':20,'width':100.4,'height':50},'hidden':true}");
        assertFalse(opened.getBoolean("visible"));
        WebView view = subview();
        assertEquals(201, view.getLayoutParams().width);
        assertEquals(100, view.getLayoutParams().height);
        assertEquals(20f, view.getX(), 0f);
        assertEquals(40f, view.getY(), 0f);

        // Opening an existing id reuses the same WebView and moves it; width 30 becomes 60 pixels.
        assertTrue(ok("open", "{'id':'news','width':30,'height':30}").getBoolean("visible"));
        assertSame(view, subview());
        assertEquals(60, view.getLayoutParams().width);

        // Width 0 is raised to 1 pixel, and with no left given, x returns to 0.
        ok("updateRect", "{'id':'news','rect':{'width':0,'height':-5}}");
        assertEquals(1, view.getLayoutParams().width);
        assertEquals(0f, view.getX(), 0f);

        assertFalse(ok("hide", "{'id':'news'}").getBoolean("visible"));
        assertTrue(ok("show", "{'id':'news'}").getBoolean("visible"));

        JSONObject closed = ok("close", "{'id':'news'}");
        // Closing detaches the WebView and sends a closed event; the id is unknown afterwards.
        assertTrue(closed.getBoolean("closed") && view.getParent() == null);
        assertEquals("news", event("closed").getString("id"));
        assertEquals("Subview not found for id: news", error("show", "{'id':'news'}"));
    }

    @Test
    public void loadsAndNavigatesHistory() throws Exception {
        launch(false);
        ok("open", "{'url':'https://campus.example.edu/a'}");
        WebView view = subview();
        assertEquals("https://campus.example.edu/a", shadowOf(view).getLastLoadedUrl());

        // Header values become strings: the number 5 turns into the string 5, and the null one is
        // dropped.
        ok("loadUrl", "{'url':'https://campus.example.edu/b','headers':{'X-Token':'t1','X-Page':5,'X-None':null}}");
        assertEquals(Map.of("X-Token", "t1", "X-Page", "5"), shadowOf(view).getLastAdditionalHttpHeaders());
        assertEquals("loadUrl requires a non-empty url", error("loadUrl", "{'url':''}"));

        // With an empty history, goBack does nothing and reports false.
        assertFalse(ok("goBack", "{}").getBoolean("didGoBack"));
        shadowOf(view).pushEntryToHistory("https://campus.example.edu/a");
        shadowOf(view).pushEntryToHistory("https://campus.example.edu/b");
        assertTrue(ok("canGoBack", "{}").getBoolean("canGoBack"));
        assertTrue(ok("goBack", "{}").getBoolean("didGoBack"));
        // stop and reload also answer OK, and reload reaches the WebView once.
        ok("stop", "{}");
        ok("reload", "{}");
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void urlChangesAwayFromCurrentPageBecomeNavigateEvents() throws Exception {
        launch(false);
        ok("open", "{'url':'https://campus.example.edu/home','urlChangeWhitelist':['https://campus.example.edu/news/*','https://campus.example.edu/?tab=1']}");
        WebView view = subview();
        // A trailing * matches any rest of the URL.
        assertFalse(navigate(view, "https://campus.example.edu/news/1"));
        assertFalse(navigate(view, "https://campus.example.edu/?tab=1"));
        // A subframe request outside the whitelist still loads.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://ads.example.com/", false)));

        // The ? in the whitelist entry is literal, so xtab=1 does not match and is blocked.
        assertTrue(navigate(view, "https://campus.example.edu/xtab=1"));
        // The entry's prefix needs a slash right after the allowed host, while here a longer host
        // follows, so the load is blocked and reported with source url-change.
        assertTrue(navigate(view, "https://campus.example.edu.evil.com/news/1"));
        JSONObject navigate = event("navigate");
        assertEquals("https://campus.example.edu.evil.com/news/1", navigate.getString("url"));
        assertEquals("url-change", navigate.getString("source"));
    }

    @Test
    public void interceptionRulesApplyInOrder() throws Exception {
        launch(false);
        // '*' allows every URL change, so only the intercept rules decide below. The host rule
        // matches regardless of case, and the unparsable regex ( does not stop open from
        // succeeding.
        ok("open", "{'url':'https://campus.example.edu/','urlChangeWhitelist':['*'],"
                + "'interceptHosts':['Pay.Example.com'],'interceptRegexes':['/logout$','(']}");
        WebView view = subview();
        // The shell scheme is intercepted though written in upper case, and it is reported with
        // source request.
        assertTrue(navigate(view, "MC-SHELL://close"));
        assertEquals("request", event("navigate").getString("source"));
        assertTrue(navigate(view, "https://pay.example.com/order"));
        assertTrue(navigate(view, "https://campus.example.edu/user/logout"));
        // '/logout$' must match at the end, so a query string after it lets the load through.
        assertFalse(navigate(view, "https://campus.example.edu/user/logout?next=1"));

        ok("loadUrl", "{'url':'https://sso.example.com/login','interceptAll':true,'interceptSchemes':[],'skipInterceptionOnce':true}");
        // interceptAll would block this URL, but skipInterceptionOnce lets the first navigation
        // pass; the same URL right after is blocked.
        assertFalse(navigate(view, "https://sso.example.com/login?ticket=1"));
        assertTrue(navigate(view, "https://sso.example.com/login?ticket=1"));

        ok("loadUrl", "{'url':'https://campus.example.edu/','interceptAll':false}");
        // After these loads, the shell scheme that was intercepted at the start loads normally.
        assertFalse(navigate(view, "mc-shell://close"));
    }

    @Test
    public void historyBridgeAllowsOrDeniesRouteChanges() throws Exception {
        launch(false);
        ok("open", "{'url':'https://campus.example.edu/app/','urlChangeWhitelist':['https://campus.example.edu/app/#/news*']}");
        WebView view = subview();
        // Finishing a page injects the history bridge script, which carries the prompt prefix.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://campus.example.edu/app/");
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains(JSONObject.quote(PROMPT)));

        // sync records the page's current URL, so navigating to that same URL is not treated as a
        // change.
        assertEquals("allow", prompt(view, PROMPT + "{'type':'sync','currentUrl':'https://campus.example.edu/app/#/home'}"));
        assertFalse(navigate(view, "https://campus.example.edu/app/#/home"));
        assertEquals("allow", prompt(view, PROMPT + "{'type':'pushState','currentUrl':'https://campus.example.edu/app/#/home','targetUrl':'https://campus.example.edu/app/#/news/2'}"));
        // replaceState to a route outside the whitelist is denied and turned into a navigate event
        // with its navigationType.
        assertEquals("deny", prompt(view, PROMPT + "{'type':'replaceState','currentUrl':'https://campus.example.edu/app/#/home','targetUrl':'https://campus.example.edu/app/#/me'}"));
        JSONObject navigate = event("navigate");
        assertEquals("replaceState", navigate.getString("navigationType"));
        assertEquals("https://campus.example.edu/app/#/me", navigate.getString("url"));

        // Prompts with bad JSON after the prefix, or without the prefix, are not handled and fall
        // back to the default prompt.
        assertNull(prompt(view, PROMPT + "{not json"));
        assertNull(prompt(view, "What is your name?"));
    }

    @Test
    public void popupBecomesOneNewWindowEvent() throws Exception {
        launch(false);
        ok("open", "{'url':'https://campus.example.edu/'}");
        WebView view = subview();
        // The transport message asks the chrome client for a popup; returning true means it
        // supplied a WebView.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        WebView popup = transport.getWebView();
        WebViewClient client = shadowOf(popup).getWebViewClient();
        client.onPageStarted(popup, "https://library.example.edu/", null);
        // The popup's later navigation is blocked, and the newwindow event carries the URL from
        // its first page start.
        assertTrue(client.shouldOverrideUrlLoading(popup, request("https://library.example.edu/other", true)));
        JSONObject newWindow = event("newwindow");
        assertEquals("https://library.example.edu/", newWindow.getString("url"));
    }

    @Test
    public void pageEventsReachThePage() throws Exception {
        launch(false);
        ok("open", "{'id':'mail','url':'https://mail.example.edu/'}");
        WebView view = subview();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "https://mail.example.edu/", null);
        assertEquals("mail", event("loadstart").getString("id"));
        // The event helper decodes the script once, so the literal %22 survives only if the plugin
        // escaped the percent sign.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "收件箱%22");
        assertEquals("收件箱%22", event("titlechange").getString("title"));
        client.onPageFinished(view, "https://mail.example.edu/");
        event("loadfinish");
        client.onReceivedError(view, request("https://mail.example.edu/", true), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        JSONObject error = event("loaderror");
        // The load error is logged under the plugin's tag exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("McNativeSubview").stream().filter(log -> log.msg.contains("event=loaderror")).count());
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, error.getInt("errorCode"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", error.getString("description"));

        // With notifyOnLoadStart false, the next page start sends no loadstart, so the last event
        // is still loaderror.
        ok("loadUrl", "{'id':'mail','url':'https://mail.example.edu/2','notifyOnLoadStart':false}");
        client.onPageStarted(view, "https://mail.example.edu/2", null);
        event("loaderror");
    }

    @Test
    public void setsAndClearsCookies() throws Exception {
        launch(false);
        // The single cookie and the list are joined and empty entries are skipped, giving 2.
        JSONObject set = ok("setCookies", "{'url':'https://campus.example.edu','cookie':'sid=42','cookies':['lang=zh','']}");
        assertEquals(2, set.getInt("count"));
        String cookies = CookieManager.getInstance().getCookie("https://campus.example.edu");
        assertTrue(cookies, cookies.contains("sid=42") && cookies.contains("lang=zh"));
        assertEquals("setCookies requires a non-empty url", error("setCookies", "{'cookie':'a=1'}"));
        // A list of only empty strings counts as no cookie.
        assertEquals("setCookies requires cookie or cookies", error("setCookies", "{'url':'https://campus.example.edu','cookies':['']}"));

        // Without a url, every cookie is cleared.
        assertEquals("all", ok("clearCookies", "{}").getString("scope"));
        assertNull(CookieManager.getInstance().getCookie("https://campus.example.edu"));
    }

    @Test
    public void activityLifecycleReachesSubviews() throws Exception {
        launch(false);
        ok("open", "{'id':'a'}");
        WebView first = subview();
        // Pause and resume reach the subview's WebView.
        controller.pause();
        assertTrue(shadowOf(first).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(first).wasOnResumeCalled());

        // When the Cordova WebView starts another page, its subviews are removed.
        shadowOf(cordovaWebView()).getWebViewClient().onPageStarted(cordovaWebView(), "https://localhost/other.html", null);
        assertNull(first.getParent());
        assertEquals("Subview not found for id: a", error("show", "{'id':'a'}"));

        ok("open", "{'id':'b'}");
        WebView second = subview();
        // Destroying the activity destroys and detaches the remaining subview.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(second).wasDestroyCalled());
        assertNull(second.getParent());
    }
}
