/*
 * Checks MainActivity's start flow. A FIRST_START flag in the SP_IS_FIRST_ENTER_APP preferences
 * decides whether a bilingual consent dialog covers the splash image before the Cordova page
 * loads. Agreeing clears the flag and loads the start page, and disagreeing exits with status 0.
 * Each policy link opens either the browser or, when the private isEnterAppAgreementWeb field is
 * set, AgreementDetailActivity. Other tests check the registered plugins and the fixed font scale.
 */
package com.quanotra.MobileCampus.cufenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {
    private static final String NAME = "移动校园APP隐私政策";
    private static final String ENGLISH_NAME = "Mobile Campus APP Privacy Policy";

    /**
     * A missing key counts as a first start, since the default here is true.
     */
    private boolean firstStart() {
        return activity.getSharedPreferences("SP_IS_FIRST_ENTER_APP", 0).getBoolean("FIRST_START", true);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The link spans of the dialog's text, each with the text that it covers. */
    private static List<ClickableSpan> links(Dialog dialog, List<String> covered) {
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.tv_1)).getText();
        List<ClickableSpan> spans = new ArrayList<>();
        // Spans and covered texts are appended at the same index, so covered.indexOf(name) picks
        // the span for that name.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            spans.add(span);
            covered.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return spans;
    }

    @Test
    public void launchLoadsStartPageAndRegistersPlugins() throws Exception {
        launch(false);
        assertEquals("https://localhost/index.html", lastJs());
        assertTrue(plugin("McNativeSubview") instanceof com.quanotra.nativesubview.McNativeSubview);
        assertTrue(plugin("QuanotraMobileCampusMix") instanceof com.quanotra.cordova.mix.QuanotraMobileCampusMix);
        assertTrue(plugin("UmengShare") instanceof com.quanotra.cordova.share.UmengShare);
        assertTrue(plugin("InAppBrowser") instanceof org.apache.cordova.inappbrowser.InAppBrowser);
    }

    @Test
    public void firstLaunchShowsBilingualDialogOverSplash() throws Exception {
        launch(true);
        ImageView splash = activity.findViewById(R.id.image_view);
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        // The dialog is still waiting, so no start page has loaded and appView is still null.
        assertNull(appView);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("用户协议和隐私政策概要\nPrivacy & Terms", text(dialog, R.id.tv_title));
        assertEquals("同意(Agree)", text(dialog, R.id.bt_agree));
        assertEquals("不同意(Disagree)", text(dialog, R.id.tv_cancel));
        String body = text(dialog, R.id.tv_1);
        assertTrue(body.contains("《" + NAME + "》了解我们"));
        assertTrue(body.contains("review the " + ENGLISH_NAME + " before"));

        List<String> covered = new ArrayList<>();
        links(dialog, covered);
        // Natural order compares UTF-16 units, so the Latin names sort before the Chinese ones;
        // each name is linked twice.
        covered.sort(null);
        assertEquals(List.of(ENGLISH_NAME, ENGLISH_NAME, NAME, NAME), covered);
    }

    @Test
    public void agreeStoresConsentAndLoadsStartPage() throws Exception {
        launch(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_agree).performClick();
        assertFalse(firstStart());
        assertFalse(dialog.isShowing());
        // The Cordova WebView exists only after agreeing, so appView is read again here.
        readAppView();
        assertEquals("https://localhost/index.html", lastJs());

        controller.close();
        // Without the reset, getLatestDialog would still return the first activity's dialog;
        // launch(null) keeps the stored false flag, so the page loads with no dialog.
        ShadowDialog.reset();
        launch(null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("https://localhost/index.html", lastJs());
    }

    @Test
    public void disagreeKeepsFirstStartAndExits() throws Exception {
        launch(true);
        // With trapExit set, System.exit throws SecurityException instead of stopping the JVM;
        // clearing exitStatus keeps a status left by an earlier test from passing.
        trapExit = true;
        exitStatus = null;
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
            fail("no exit");
        } catch (SecurityException expected) {
            assertEquals(Integer.valueOf(0), exitStatus);
        }
        // Disagreeing leaves the flag unchanged, so the dialog comes back on the next start.
        assertTrue(firstStart());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void policyLinkOpensBrowserThenDialogReturns() throws Exception {
        launch(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> covered = new ArrayList<>();
        List<ClickableSpan> spans = links(dialog, covered);
        // The English link dismisses the dialog and opens the policy with ACTION_VIEW.
        spans.get(covered.indexOf(ENGLISH_NAME)).onClick(dialog.findViewById(R.id.tv_1));
        assertFalse(dialog.isShowing());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/privacy-en.html", view.getDataString());

        // Pausing and resuming, as on return from the browser, shows a new dialog instance rather
        // than the dismissed one.
        controller.pause().resume();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
    }

    @Test
    public void policyLinkOpensAgreementDetailWhenConfigured() throws Exception {
        launch(true);
        // The field is set after launch but before the click, so the link reads it at click time
        // and opens AgreementDetailActivity instead of the browser.
        Field field = MainActivity.class.getDeclaredField("isEnterAppAgreementWeb");
        field.setAccessible(true);
        field.set(activity, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> covered = new ArrayList<>();
        links(dialog, covered).get(covered.indexOf(NAME)).onClick(dialog.findViewById(R.id.tv_1));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgreementDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.com/privacy.html", intent.getStringExtra("url"));
        assertEquals(NAME, intent.getStringExtra("title"));
        assertEquals("#3BB3C2", intent.getStringExtra("color"));

        try (ActivityController<AgreementDetailActivity> detail = Robolectric.buildActivity(AgreementDetailActivity.class, intent).setup()) {
            TextView title = detail.get().findViewById(R.id.tv_title);
            assertEquals(NAME, title.getText().toString());
            // Color.parseColor adds full alpha to a six-digit colour, so #3BB3C2 becomes
            // 0xFF3BB3C2.
            assertEquals(0xFF3BB3C2, title.getCurrentTextColor());
            assertEquals("https://example.com/privacy.html",
                    shadowOf((android.webkit.WebView) detail.get().findViewById(R.id.web_view)).getLastLoadedUrl());
        }
    }

    @Test
    public void textKeepsDefaultScaleWhenSystemFontScaleChanges() throws Exception {
        // The system scale is 1.5 before launch, yet the activity's resources report 1, so the app
        // overrides the configured font scale.
        RuntimeEnvironment.setFontScale(1.5f);
        launch(false);
        assertEquals(1f, activity.getResources().getConfiguration().fontScale, 0f);
    }
}
