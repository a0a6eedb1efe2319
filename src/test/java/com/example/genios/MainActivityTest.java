/*
 * Robolectric tests build MainActivity through its lifecycle, then drive its VideoView by calling
 * the listeners the shadow captured, sending touch events, advancing the main looper's clock and
 * stepping the lifecycle controller. The @Before method rebuilds the activity for each test, so
 * the fields always refer to that test's own activity, video view and shadow. Timing checks
 * advance the clock by exact milliseconds on either side of a 3000 ms boundary, so tasks the
 * activity posts with a delay run only when a test idles past them.
 */
package com.example.genios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String URL = "https://stream.example/live/index.m3u8";
    /**
     * The decor view must hold exactly these two flags when bars are hidden, since the tests
     * compare with equality and any extra flag would fail them.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private VideoView videoView;
    private ShadowVideoView video;

    @Before
    public void start() {
        // setup() runs create, start, resume and visible, so listeners, the dialog and the wake
        // lock already exist when each test body begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        videoView = activity.findViewById(R.id.videoView);
        video = shadowOf(videoView);
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then, which lets a
     * test stop one millisecond short of a delay and then cross it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int systemBars() {
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    /**
     * Sends one ACTION_DOWN at (1,1) with equal down and event times and no meta state.
     */
    private void touch() {
        long now = SystemClock.uptimeMillis();
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void startsFullScreenOnTheStreamWhileWaiting() {
        assertEquals(URL, video.getVideoURIString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Un momento...", shadowOf(dialog).getMessage().toString());
        assertEquals(HIDDEN, systemBars());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void preparedStreamClosesDialogAndPlays() {
        // A null MediaPlayer is passed, so this passes only if the activity's listener never uses
        // its argument.
        video.getOnPreparedListener().onPrepared(null);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void failedStreamClosesDialog() {
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void touchShowsBarsUntilThreeSecondsAfterLastTouch() {
        touch();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, systemBars());
        idle(3000);
        assertEquals(HIDDEN, systemBars());

        // Touches at t and t+2000 keep bars visible until t+4999 and hide them at t+5000, showing
        // that each touch restarts the 3000 ms timer rather than adding to it.
        touch();
        idle(2000);
        touch();
        idle(2999);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, systemBars());
        idle(1);
        assertEquals(HIDDEN, systemBars());
    }

    @Test
    public void completionReconnectsThreeTimesThenGivesUp() {
        for (int attempt = 0; attempt < 3; attempt++) {
            // Stopping first means a START state after the delay can only come from the reconnect,
            // which must reload the same URL exactly 3000 ms after completion.
            videoView.stopPlayback();
            video.getOnCompletionListener().onCompletion(null);
            assertEquals("Se ha perdido la conexión. Reconectando en 3 segundos...", ShadowToast.getTextOfLatestToast());
            idle(2999);
            assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
            idle(1);
            assertEquals(URL, video.getVideoURIString());
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        }

        // A fourth completion shows a different toast and schedules no restart, so the state stays
        // STOP.
        videoView.stopPlayback();
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("No se puede conectar al servidor.", ShadowToast.getTextOfLatestToast());
        idle(3000);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    @Test
    public void leavingEntersPictureInPicture() {
        controller.userLeaving();

        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void destroyReleasesWakeLockAndCancelsPendingReconnect() {
        // Completion schedules a reconnect before destroy, and idling past 3000 ms afterwards
        // checks that it no longer starts playback.
        video.getOnCompletionListener().onCompletion(null);
        controller.pause().stop().destroy();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle(3000);
        assertNotEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
