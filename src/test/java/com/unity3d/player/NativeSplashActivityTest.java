/*
 * Checks the native splash that overlays the Unity player view. Launching adds one overlay holding
 * the logo video and a transparent black screen, starts the video and locks landscape. Completion,
 * a video error or a tap once skipping is allowed all take the same end path. The black screen
 * fades in over 500 ms, then the video is hidden, the overlay is removed and isSplashEnded turns
 * true. A second end during the fade only hides the video.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class NativeSplashActivityTest {

    private NativeSplashActivity activity;
    private RelativeLayout overlay;
    private VideoView video;
    private View blackScreen;

    private void launch() {
        activity = Robolectric.setupActivity(NativeSplashActivity.class);
        // The overlay is the player's only child right after launch, which the first test asserts.
        overlay = (RelativeLayout) activity.mUnityPlayer.getChildAt(0);
        // Ids are looked up by name at run time, so a renamed layout id gives 0 and findViewById
        // returns null.
        video = activity.findViewById(activity.getResources().getIdentifier("video_view", "id", activity.getPackageName()));
        blackScreen = activity.findViewById(activity.getResources().getIdentifier("black_screen", "id", activity.getPackageName()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEndedAfterFade() {
        // Ending is not immediate: the flag stays false until the fade has run.
        assertFalse(activity.isSplashEnded());
        assertEquals(500, blackScreen.animate().getDuration());
        // Idling the main looper runs the 500 ms fade to alpha 1 and the steps queued after it.
        idle();
        assertEquals(1.0f, blackScreen.getAlpha(), 0f);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(0, activity.mUnityPlayer.getChildCount());
        assertTrue(activity.isSplashEnded());
    }

    @Test
    public void splashPlaysTheLogoAndEndsWhenTheVideoCompletes() throws Exception {
        launch();
        assertEquals(1, activity.mUnityPlayer.getChildCount());
        assertEquals(overlay, video.getParent());
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals("android.resource://com.synerio.yixianpai/raw/synerio_logo", shadowVideo.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        assertEquals(0f, blackScreen.getAlpha(), 0f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Opening the raw resource proves the logo file ships with the app; a missing one throws
        // NotFoundException.
        activity.getResources().openRawResource(activity.getResources().getIdentifier("synerio_logo", "raw", activity.getPackageName())).close();

        // The listener is called directly with a null player, so the end path must not read its
        // argument.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        assertEndedAfterFade();
    }

    @Test
    public void aVideoErrorIsHandledAndEndsTheSplash() {
        launch();
        // Returning true tells the VideoView the error was handled.
        assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, 0));
        assertEndedAfterFade();
    }

    @Test
    public void tapsEndTheSplashOnlyOnceItIsSkippable() {
        launch();
        // Splash is not skippable by default, so this tap is ignored and the video keeps playing.
        overlay.performClick();
        idle();
        assertFalse(activity.isSplashEnded());
        assertEquals(View.VISIBLE, video.getVisibility());

        activity.setSplashSkippable(true);
        overlay.performClick();
        // A second end, such as the video completing during the fade, only hides the video.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, video.getVisibility());
        assertEndedAfterFade();
        assertNull(overlay.getParent());
    }
}
