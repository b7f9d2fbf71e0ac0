/*
 * Drives the QuanotraMobileCampusMix plugin through exec as the page would. It covers setting and
 * restoring the navigation bar colour, echoing with coolMethod, and launching another app by URL
 * scheme, with a download prompt when nothing handles the scheme.
 */
package com.quanotra.MobileCampus.cufenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.Window;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class QuanotraMobileCampusMixTest extends AppTest {
    private static final String MIX = "QuanotraMobileCampusMix";
    /**
     * PluginResult.getStatus returns the status ordinal, so statuses are compared as ints.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @Test
    public void navigationBarColourIsSetAndReset() throws Exception {
        launch(false);
        Window window = activity.getWindow();
        // Blue is in place when init runs, and resetNavigationBarColor later brings back blue
        // rather than the red set in between.
        window.setNavigationBarColor(Color.BLUE);
        assertEquals(OK, exec(MIX, "init", "[]").getStatus());
        assertEquals(OK, exec(MIX, "setNavigationBarColor", "['#FF0000']").getStatus());
        assertEquals(Color.RED, window.getNavigationBarColor());
        // An unparsable colour gives ERROR and leaves the bar red.
        PluginResult bad = exec(MIX, "setNavigationBarColor", "['reddish']");
        assertEquals(ERROR, bad.getStatus());
        assertEquals(Color.RED, window.getNavigationBarColor());
        assertEquals(OK, exec(MIX, "resetNavigationBarColor", "[]").getStatus());
        assertEquals(Color.BLUE, window.getNavigationBarColor());
    }

    @Test
    public void coolMethodEchoesAndRefusesEmpty() throws Exception {
        launch(false);
        PluginResult echo = exec(MIX, "coolMethod", "['hello']");
        assertEquals(OK, echo.getStatus());
        assertEquals("hello", echo.getStrMessage());
        // An empty string gets ERROR instead of an echo.
        assertEquals(ERROR, exec(MIX, "coolMethod", "['']").getStatus());
    }

    @Test
    public void schemeLaunchOpensInstalledApp() throws Exception {
        launch(false);
        ComponentName handler = new ComponentName("edu.campus.card", "edu.campus.card.Main");
        // Registers an activity in another package with a VIEW filter for the campuscard scheme,
        // so the scheme resolves.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("campuscard");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when no
        // activity matches the intent, as on a device.
        shadowOf(activity.getApplication()).checkActivities(true);

        exec(MIX, "schemeLaunch", "['campuscard://pay', 'https://example.com/card.apk', '请安装校园卡']");
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("campuscard://pay", launched.getDataString());
        // A resolved scheme opens directly, so no download dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void schemeLaunchOffersDownloadWhenNothingHandlesIt() throws Exception {
        launch(false);
        shadowOf(activity.getApplication()).checkActivities(true);
        // With no handler, the third argument becomes the dialog message.
        exec(MIX, "schemeLaunch", "['campuscard://pay', 'https://example.com/card.apk', '请安装校园卡']");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请安装校园卡", shadowOf(dialog).getMessage().toString());

        // Checking is turned off so the download VIEW intent can start although no browser is
        // registered.
        shadowOf(activity.getApplication()).checkActivities(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://example.com/card.apk", download.getDataString());

        // With only the scheme argument, execute throws JSONException, which exec rethrows from
        // the bridge thread.
        assertThrows(JSONException.class, () -> exec(MIX, "schemeLaunch", "['campuscard://pay']"));
    }
}
