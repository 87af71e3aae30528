/*
 * Asks the package manager for the launch intent of BuildConfig.APPLICATION_ID and loads its
 * component class by name. It then runs that activity through Robolectric's full create, start and
 * resume sequence. It prints the latest alert dialog's title, its WebView's HTML reduced to text,
 * and its negative and positive button labels. It relies on the launch showing such a dialog with
 * a WebView filled by loadDataWithBaseURL, since every later line reads from it.
 */
package com.synerio.yixianpai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app: launches the manifest's launcher activity in Robolectric and prints what the
 * screen shows. Not part of the test run; start it with {@code mvn -B -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // asSubclass throws ClassCastException when the launcher component is not an Activity, so
        // a wrong manifest entry fails here rather than inside Robolectric.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and makes the activity visible, so a
        // dialog shown in any of those steps is already recorded.
        Robolectric.buildActivity(launcher, launch).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Started " + launcher.getName());
        System.out.println("[" + shadowOf(dialog).getTitle() + "]");
        String html = shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data;
        // The legacy mode turns the HTML into styled text whose toString has the tags stripped, so
        // the console shows the consent text as read on screen.
        System.out.println(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        System.out.println("[" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]  ["
                + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
    }
}
