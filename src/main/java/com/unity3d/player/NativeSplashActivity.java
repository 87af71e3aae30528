/*
 * Shows a splash overlay on top of the Unity player view before the game is seen. onCreate looks
 * up the layout and views by name, adds the overlay to mUnityPlayer, starts the raw video and
 * locks the screen to landscape. Video completion, a playback error, or a tap once skipping is
 * allowed all lead to onSplashEnded, which fades in the black view for 500 ms and then hides the
 * video, removes the overlay and sets the ended flag. isSplashEnded and setSplashSkippable are the
 * public hooks for reading that flag and allowing taps to skip.
 */
package com.unity3d.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * Plays the raw synerio_logo video over the Unity player, then fades in the black screen and
 * removes the overlay.
 */
public class NativeSplashActivity extends UnityPlayerActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Set only once the overlay removal has run, not when the video stops, so it stays false
     * during the fade.
     */
    private boolean mIsSplashEnded = false;
    private boolean mIsSplashSkippable = false;
    /**
     * Ensures the fade starts only once; any later call only hides the video view.
     */
    private boolean mHasCallSplashEnded = false;

    private RelativeLayout mLayout = null;
    private VideoView mVideoView = null;
    private View mBlockView = null;

    public boolean isSplashEnded() {
        return mIsSplashEnded;
    }

    public void setSplashSkippable(boolean value) {
        mIsSplashSkippable = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        String pkgName = getPackageName();
        // The layout and ids are looked up by name in the app package at runtime, so resources
        // with these exact names must exist.
        int splashLayoutId = res.getIdentifier("splash", "layout", pkgName);
        mLayout = (RelativeLayout) getLayoutInflater().inflate(splashLayoutId, null);
        // Taps do nothing until setSplashSkippable(true) has been called.
        mLayout.setOnClickListener(view -> {
            if (mIsSplashSkippable) {
                onSplashEnded();
            }
        });
        mUnityPlayer.addView(mLayout);

        int videoViewId = res.getIdentifier("video_view", "id", pkgName);
        mVideoView = findViewById(videoViewId);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);

        // The audio focus setting exists only from API 26; if it throws, the error is logged and
        // playback still starts.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mVideoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE); // 不对音频焦点进行处理
            }
        } catch (Exception e) {
            Log.e("Unity", e.getMessage());
        }
        String videoPath = "android.resource://" + pkgName + "/raw/synerio_logo";
        mVideoView.setVideoURI(Uri.parse(videoPath));
        mVideoView.requestFocus();
        mVideoView.start();

        int blockViewId = res.getIdentifier("black_screen", "id", pkgName);
        mBlockView = findViewById(blockViewId);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onSplashEnded();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onSplashEnded();
        // Returning true marks the error as handled, so VideoView does not show its default error
        // dialog.
        return true;
    }

    private void onSplashEnded() {
        if (mHasCallSplashEnded) {
            clearVideoView();
            return;
        }
        mHasCallSplashEnded = true;
        // Without the black view the overlay is removed at once, with no fade.
        if (mBlockView != null) {
            try {
                // The overlay is removed only when the fade to full opacity ends, so the black
                // view covers the switch to the game.
                mBlockView.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            clearVideoView();
                            mIsSplashEnded = true;
                            mUnityPlayer.removeView(mLayout);
                            mLayout = null;
                        } catch (Exception ignored) {
                            clearVideoView();
                            mIsSplashEnded = true;
                            mUnityPlayer.removeView(mLayout);
                        }
                    }
                }).start();
            } catch (Exception e) {
                clearVideoView();
                mUnityPlayer.removeView(mLayout);
                mIsSplashEnded = true;
                Log.e("Unity", e.getMessage());
            }
        } else {
            clearVideoView();
            mIsSplashEnded = true;
            mUnityPlayer.removeView(mLayout);
        }
    }

    /**
     * Hides the view rather than stopping playback.
     */
    private void clearVideoView() {
        if (mVideoView != null) {
            mVideoView.setVisibility(View.GONE);
        }
    }
}
