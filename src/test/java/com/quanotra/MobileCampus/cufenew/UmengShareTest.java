/*
 * Drives the UmengShare plugin. share parses its options and opens a board of platforms as an
 * AlertDialog, and choosing a platform starts an ACTION_SEND intent for result at that platform's
 * package. The platform's answer, arriving through onActivityResult or WXEntryActivity, reaches
 * the page as JSON with channel and status. Dismissing the board, a missing app or a missing
 * option gives an ERROR result instead. An app counts as installed once install registers a share
 * activity for its package.
 */
package com.quanotra.MobileCampus.cufenew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.quanotra.MobileCampus.cufenew.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.umeng.commonsdk.UMConfigure;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class UmengShareTest extends AppTest {
    /**
     * The org.json parser accepts the single quotes.
     */
    private static final String OPTIONS = "{'url':'https://campus.example.edu/news/1','title':'校园新闻',"
            + "'imageUrl':'https://campus.example.edu/news/1.png','content':'开学典礼','isSilent':true}";

    /**
     * Registers an activity of the package that takes ACTION_SEND text/plain, so the plugin finds
     * the app installed.
     */
    private void install(String pkg) throws Exception {
        ComponentName share = new ComponentName(pkg, pkg + ".ShareActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    private AlertDialog share(String options) throws Exception {
        // The options go as one quoted string, not an object, so the plugin parses them itself,
        // and bad JSON then fails inside share.
        exec("UmengShare", "share", "[" + JSONObject.quote(options) + "]");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private JSONObject lastResult(int status) throws JSONException {
        PluginResult result = results.get(results.size() - 1);
        assertEquals(status, result.getStatus());
        // Result messages are JSON strings, parsed here.
        return new JSONObject(result.getMessage());
    }

    /** Chooses WeChat on the board and returns the Intent that went to WeChat. */
    private ShadowActivity.IntentForResult shareToWeixin() throws Exception {
        launch(false);
        install("com.tencent.mm");
        AlertDialog board = share(OPTIONS);
        shadowOf(board).clickOnItem(0);
        idle();
        // The send was started for result, so it is read from the for-result queue.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void boardOffersConfiguredPlatformsAndSendsWebCard() throws Exception {
        launch(false);
        install("com.tencent.mm");
        AlertDialog board = share(OPTIONS);
        // With default preferences the board lists five platforms; item 1 is WEIXIN_CIRCLE, which
        // still goes to the WeChat package.
        assertArrayEquals(new CharSequence[] {"WEIXIN", "WEIXIN_CIRCLE", "WEIXIN_FAVORITE", "QQ", "QZONE"},
                shadowOf(board).getItems());
        shadowOf(board).clickOnItem(1);
        idle();
        // No result is sent until the platform answers.
        assertTrue(!board.isShowing() && results.isEmpty());
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("校园新闻", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("开学典礼", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The link and the image travel as extras under com.umeng.socialize keys.
        assertEquals("https://campus.example.edu/news/1", sent.getStringExtra("com.umeng.socialize.url"));
        assertEquals("https://campus.example.edu/news/1.png", sent.getStringExtra("com.umeng.socialize.image"));
    }

    @Test
    public void platformAnswerReachesJs() throws Exception {
        ShadowActivity.IntentForResult sent = shareToWeixin();
        // RESULT_OK from WeChat becomes OK with channel weixin and status 1.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        JSONObject ok = lastResult(PluginResult.Status.OK.ordinal());
        assertEquals("weixin", ok.getString("channel"));
        assertEquals(1, ok.getInt("status"));
    }

    @Test
    public void weixinEntryActivityDeliversAnswer() throws Exception {
        shareToWeixin();
        // A response with errCode 0 is packed into Intent extras by the SDK's toBundle;
        // WXEntryActivity finishes during onCreate after handing the response on.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        Intent answer = new Intent(activity, WXEntryActivity.class).putExtras(bundle);
        try (ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, answer).create()) {
            assertTrue(entry.get().isFinishing());
        }
        JSONObject ok = lastResult(PluginResult.Status.OK.ordinal());
        assertEquals("weixin", ok.getString("channel"));
        assertEquals(1, ok.getInt("status"));
    }

    @Test
    public void failuresReachJsWithTheirStatus() throws Exception {
        launch(false);
        // Dismissing the board: status 0.
        share(OPTIONS).dismiss();
        idle();
        assertEquals(0, lastResult(PluginResult.Status.ERROR.ordinal()).getInt("status"));

        // QQ is not installed: status -1 with its channel.
        shadowOf(share(OPTIONS)).clickOnItem(3);
        idle();
        JSONObject notInstalled = lastResult(PluginResult.Status.ERROR.ordinal());
        assertEquals("qq", notInstalled.getString("channel"));
        assertEquals(-1, notInstalled.getInt("status"));
        assertTrue(notInstalled.getString("msg").contains("com.tencent.mobileqq"));

        // A missing option key: status -1.
        shadowOf(share("{'url':'https://campus.example.edu'}")).clickOnItem(0);
        idle();
        JSONObject missing = lastResult(PluginResult.Status.ERROR.ordinal());
        assertEquals(-1, missing.getInt("status"));
        assertTrue(missing.getString("msg").contains("title"));

        // Malformed options never open the board.
        int boards = ShadowAlertDialog.getShownDialogs().size();
        // The JSONException comes back out of exec, thrown on the bridge thread.
        assertThrows(JSONException.class, () -> share("{url"));
        assertEquals(boards, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void setUpFollowsPreferences() throws Exception {
        launch(false);
        // Preferences set after launch still count because share reads them. QQ_APP_ID set to
        // NO_NEED drops QQ and QZONE, and the app key lets UMConfigure initialise.
        appView.getPreferences().set("UMENG_APPKEY", "campus-app-key");
        appView.getPreferences().set("QQ_APP_ID", "NO_NEED");
        assertArrayEquals(new CharSequence[] {"WEIXIN", "WEIXIN_CIRCLE", "WEIXIN_FAVORITE"}, shadowOf(share(OPTIONS)).getItems());
        assertTrue(UMConfigure.getInitStatus());
    }
}
