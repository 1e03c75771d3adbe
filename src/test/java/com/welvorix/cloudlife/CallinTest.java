/*
 * Tests an incoming door call end to end, with Robolectric rendering graphics natively. Each test
 * first logs in to main, fires a call through Intercom, then taps cells of the call screen's grid.
 * It checks the ringtone player, the vibrator, the audio streams, toasts and the native calls
 * recorded. tearDown hangs up any call still running and sets RELEASE_GDLCSOFT back to false.
 */
package com.welvorix.cloudlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvorix.cloudlife.activity.CallinActivity;
import com.welvorix.cloudlife.activity.MainActivity;
import com.welvorix.cloudlife.application.DP600Application;
import com.welvorix.cloudlife.fragment.callin.AudioFragment;
import com.welvorix.lib.service.DpService;
import com.welvorix.stubs.AppHost;
import com.welvorix.stubs.Intercom;
import com.welvorix.stubs.web.WebStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/** A door station calls in: ring, answer, talk, open the door, hang up. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallinTest {
    /**
     * The most recently created MediaPlayer, set by the create listener; the tests treat it as the
     * ringtone.
     */
    private MediaPlayer mRing;

    @Before
    public void setUp() {
        UserSteps.loginToMain("13800000001", "123456", 0);
        // The listener must be in place before any call rings, or mRing stays null.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mRing = player;
            }
        });
    }

    @After
    public void tearDown() {
        // a call left running would keep its recorder thread into the next test
        if (Intercom.currentSession() != 0) {
            Intercom.hangUpFromDoor();
            AppHost.settle(1000);
        }
        // Reset here because one test turns the flag on partway through.
        DP600Application.RELEASE_GDLCSOFT = false;
    }

    private static Activity callIn() {
        Intercom.callIn();
        // Returns whichever screen is on top after three seconds.
        return AppHost.settle(3000);
    }

    /** Taps a cell of the call screen's panel. */
    private static Activity tap(int cell) {
        GridView panel = (GridView) AppHost.current().findViewById(R.id.callin_gv_table);
        // Cells are found by child index, so the panel must already be laid out.
        panel.performItemClick(panel.getChildAt(cell), cell, cell);
        return AppHost.settle(2000);
    }

    private static String text(int id) {
        return ((TextView) AppHost.current().findViewById(id)).getText().toString();
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return ((TextView) t.getView().findViewById(R.id.toast_tv_descript)).getText().toString();
    }

    private static boolean vibrating() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** Answers and waits until the call timer has ticked. */
    private static Activity answer() {
        Activity a = tap(CallinActivity.ITEM_FIRST);
        // Polls every 500 ms, at most 40 times (20 s), until the state text looks like mm:ss; if
        // it never does, the loop simply ends and the caller's checks fail.
        for (int i = 0; i < 40 && !text(R.id.callin_tv_callState).matches("\\d\\d:\\d\\d"); i++) AppHost.settle(500);
        return a;
    }

    @Test
    public void aCallShowsTheDoorAndItsSnapshotAndRings() {
        Activity a = callIn();
        assertTrue(a instanceof CallinActivity);
        assertEquals("Building 3 Unit 2", text(R.id.callin_tv_position));
        Bitmap snapshot = ((BitmapDrawable) a.findViewById(R.id.photo_iv_capture).getBackground()).getBitmap();
        // The door snapshot must be shown at 320 by 240.
        assertEquals(320, snapshot.getWidth());
        assertEquals(240, snapshot.getHeight());
        // Ringing means the ringtone plays on a loop while the phone vibrates.
        assertTrue(mRing.isPlaying() && mRing.isLooping() && vibrating());
        assertEquals(1, Intercom.count("DPCallRing"));
        // A ringing call shows three cells; once answered, the panel has two.
        assertEquals(3, ((GridView) a.findViewById(R.id.callin_gv_table)).getChildCount());
    }

    @Test
    public void answeringTalksWhileTheTimerRunsAndASecondCallIsRefused() {
        Activity a = callIn();
        int session = Intercom.currentSession();
        answer();
        assertTrue(text(R.id.callin_tv_callState).matches("00:0\\d"));
        assertTrue(((CallinActivity) a).getSupportFragmentManager().findFragmentById(R.id.callin_gv_container) instanceof AudioFragment);
        assertTrue(Intercom.calls().contains("DPCallAccept(" + session + ",0)"));
        // Answering ends the ringtone player altogether rather than pausing it, and the vibration
        // stops.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mRing).getState());
        assertFalse(vibrating());
        assertEquals(2, ((GridView) a.findViewById(R.id.callin_gv_table)).getChildCount());
        long pcm = Intercom.pcmBytes();
        AppHost.settle(3000);
        // The PCM byte count must keep growing over three seconds of talk.
        assertTrue(pcm > 0 && Intercom.pcmBytes() > pcm);

        // another door calls meanwhile: it is hung up, this call goes on
        int second = Intercom.callIn("door101a");
        assertSame(a, AppHost.settle(1000));
        assertFalse(Intercom.isLive(second));
        assertTrue(Intercom.isLive(session));
    }

    /** The call stream rings at the ring level; declined or ended with Back, speaker and volume are put back. */
    @Test
    public void theCallVolumeFollowsTheRingAndIsPutBackAfterTheCall() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Ring and call volumes start different so that the copy and the later restore can be told
        // apart.
        am.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        callIn();
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)); // ring 3 of 7, call max 7
        // The third cell declines the ringing call, and the call volume returns to 2.
        tap(CallinActivity.ITEM_THIRD);
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // Under a zone whose offset is not a whole hour, the timer must still count from 00:0x;
        // the default zone is restored in finally so later tests keep it.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30
        try {
            callIn();
            answer();
            assertTrue(text(R.id.callin_tv_callState).matches("00:0\\d"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // The speaker is on during the talk; ending the call with Back turns it off and restores
        // the call volume.
        assertTrue(am.isSpeakerphoneOn());
        assertTrue(AppHost.back(2000) instanceof MainActivity);
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void theDoorOpensWhileRingingOverHttpAndDuringTheCall() {
        callIn();
        // With the flag on, the second cell opens the door over HTTP through WebStub instead of
        // through the native layer.
        DP600Application.RELEASE_GDLCSOFT = true;
        tap(CallinActivity.ITEM_SECOND);
        assertEquals("[door101a]", WebStub.start().openedDoors().toString());
        assertEquals("开锁成功", toast());

        // With the flag off, cell 0 of the answered call opens the door through Intercom.
        DP600Application.RELEASE_GDLCSOFT = false;
        answer();
        tap(0);
        assertEquals("[door101a]", Intercom.openedDoors().toString());
        // Two toasts in all, one for each door opening.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("开锁成功", toast());
    }

    @Test
    public void hangingUpClosesTheCallAndTheNextCallRingsAgain() {
        callIn();
        int session = Intercom.currentSession();
        answer();
        // Once the call is answered, cell 1 hangs up and returns to main.
        Activity a = tap(1);
        assertTrue(a instanceof MainActivity);
        assertFalse(Intercom.isLive(session));
        long pcm = Intercom.pcmBytes();
        AppHost.settle(2000);
        // The PCM count stops growing after the hang-up.
        assertEquals(pcm, Intercom.pcmBytes());

        assertTrue(callIn() instanceof CallinActivity);
        assertTrue(tap(CallinActivity.ITEM_THIRD) instanceof MainActivity);
        // Declining the second call leaves no current session.
        assertEquals(0, Intercom.currentSession());
    }

    @Test
    public void theDoorHangingUpClosesTheCall() {
        callIn();
        answer();
        Intercom.hangUpFromDoor();
        assertTrue(AppHost.settle(2000) instanceof MainActivity);
        // A hang-up from the door side shows its own toast.
        assertEquals("终端挂断", toast());
        long pcm = Intercom.pcmBytes();
        AppHost.settle(2000);
        assertEquals(pcm, Intercom.pcmBytes());
    }

    @Test
    public void aCallInTheBackgroundBringsUpTheCallScreen() {
        // Back from main leaves no activity on screen, but DpService keeps running.
        assertNull(AppHost.back(2000));
        assertTrue(AppHost.service(DpService.class) != null);
        Activity a = callIn();
        assertTrue(a instanceof CallinActivity);
        assertEquals("Building 3 Unit 2", text(R.id.callin_tv_position));
        assertTrue(vibrating());

        Intercom.hangUpFromDoor();
        // The door hanging up while the app is in the background leaves no screen open and stops
        // the vibration.
        assertNull(AppHost.settle(2000));
        assertFalse(vibrating());
    }
}
