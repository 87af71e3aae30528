/*
 * Checks the consent screen that runs before the splash. On a first launch it shows a
 * non-cancelable dialog whose title, buttons and WebView body follow the default Locale. Agree
 * stores privacyPolicyAgreed in the PlayerPrefs file, finishes and starts NativeSplashActivity;
 * later launches do that at once without a dialog. Exit finishes without writing anything, so the
 * next launch asks again. Links in the consent text open bundled asset pages in a second dialog
 * and send every other URL out with ACTION_VIEW.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    /**
     * Captured when the test object is built, before any test changes the default, so
     * restoreLocale can put it back.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Tests change the JVM-wide default Locale, which would otherwise carry into later tests.
        Locale.setDefault(defaultLocale);
    }

    private PrivacyPolicyActivity launch() {
        // setupActivity runs create, start and resume, so the dialog or the redirect has already
        // happened on return.
        return Robolectric.setupActivity(PrivacyPolicyActivity.class);
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        // Idling afterwards lets anything the button's handler posted run before the test checks
        // state.
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webViewOf(AlertDialog dialog) {
        return (WebView) shadowOf(dialog).getView();
    }

    private static SharedPreferences playerPrefs(Context context) {
        // The prefs file the activity writes the consent flag into.
        return context.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchShowsTheConsentDialogInTheSystemLanguage() {
        // Set before launch because the activity picks the language when it builds the dialog.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        PrivacyPolicyActivity activity = launch();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("个人信息保护提示", shadowOf(dialog).getTitle().toString());
        assertEquals("同意", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        String html = shadowOf(webViewOf(dialog)).getLastLoadDataWithBaseURL().data;
        // The Chinese body links to the .zh asset pages.
        assertTrue(html.contains("<a href=\"file:///android_asset/user-agreement.zh.html\">《用户协议》</a>"));
        assertFalse(shadowOf(dialog).isCancelable());
        // Back press on a non-cancelable dialog must leave it showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        Locale.setDefault(Locale.US);
        // A second launch in the same test shows the dialog again, because nothing was agreed to
        // yet.
        launch();
        dialog = latestDialog();
        assertEquals("Personal Information Protection Tips", shadowOf(dialog).getTitle().toString());
        assertEquals("Agree", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit Game", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        html = shadowOf(webViewOf(dialog)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<a href=\"file:///android_asset/privacy-policy.en.html\">Privacy Policy</a>"));
    }

    @Test
    public void agreeStoresConsentAndLaterLaunchesGoStraightToTheSplash() {
        PrivacyPolicyActivity activity = launch();
        click(DialogInterface.BUTTON_POSITIVE);

        assertTrue(playerPrefs(activity).getBoolean("privacyPolicyAgreed", false));
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeSplashActivity.class.getName(), started.getComponent().getClassName());

        // Counting shown dialogs before the relaunch; an unchanged count proves no new dialog was
        // shown.
        int dialogs = ShadowDialog.getShownDialogs().size();
        PrivacyPolicyActivity again = launch();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(again.isFinishing());
        started = shadowOf(again).getNextStartedActivity();
        assertEquals(NativeSplashActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void exitFinishesWithoutStoringAndTheNextLaunchAsksAgain() {
        PrivacyPolicyActivity activity = launch();
        click(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(activity.isFinishing());
        // Contains, not getBoolean, proves nothing was written, not even false.
        assertFalse(playerPrefs(activity).contains("privacyPolicyAgreed"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        int dialogs = ShadowDialog.getShownDialogs().size();
        launch();
        // Exactly one new dialog on the next launch.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void assetLinksOpenInADialogAndOtherLinksGoOut() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        PrivacyPolicyActivity activity = launch();
        WebView consent = webViewOf(latestDialog());

        String page = "file:///android_asset/privacy-policy.zh.html";
        // True means the consent WebView does not navigate itself; the activity handles the link.
        assertTrue(shadowOf(consent).getWebViewClient().shouldOverrideUrlLoading(consent, request(page)));
        AlertDialog pageDialog = latestDialog();
        assertTrue(pageDialog.isShowing());
        // The page dialog loads the asset URL directly rather than HTML data.
        assertEquals(page, shadowOf(webViewOf(pageDialog)).getLastLoadedUrl());
        assertEquals("返回", pageDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Opening the asset proves the linked page exists; a missing one throws IOException.
        activity.getAssets().open("privacy-policy.zh.html").close();
        // Asset links never start another activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        String site = "https://www.example.com/terms";
        // A non-asset URL must also be consumed, here by starting a view intent.
        assertTrue(shadowOf(consent).getWebViewClient().shouldOverrideUrlLoading(consent, request(site)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(site), view.getData());
        // No new dialog for the external link, so the page dialog is still the latest.
        assertEquals(pageDialog, latestDialog());
    }

    private static WebResourceRequest request(String url) {
        // Answers as a user tap on a main-frame GET link would: a gesture, no redirect, no
        // headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
