/*
 * Robolectric tests for the ad helpers together with AudioService. AdHelper keeps its slots and
 * index in static fields, so setUp restores the shipped slot array, destroys every slot's
 * interstitial and resets the index before each test. Robolectric only records the services that
 * code starts, so each test reads them from the shadow application and feeds them to the
 * AudioService controller itself. The shadow media player gives every source a 60 s duration, so
 * playback can start on the two-item remote playlist.
 */
package com.mivorio.dev483435.app943993;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The ad jobs: AdHelper drives the shipped slots, and the AdMob interstitial pauses AudioService while
 * it shows and resumes the paused item when it closes. The test hands each started intent to AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static final String P = "com.mivorio.dev483435.app943993.";
    /**
     * Captured once, so a test that swaps in its own slot array cannot affect the tests after it.
     */
    private static final InterstitialHelperBase[] SHIPPED = AdHelper.interstitials;

    private Activity activity;
    private ShadowApplication app;
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AdHelper.interstitials = SHIPPED;
        for (InterstitialHelperBase slot : SHIPPED) {
            slot.destroyInterstitial();
        }
        // The slot index is reset to -1 along with the slots.
        AdHelper.current = -1;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(activity.getApplication());
        audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(PlaylistManagersAndPlaybackTest.playlist("list", AudioItem.Type.REMOTE_FILE, 2));
    }

    @After
    public void tearDown() {
        audio.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the loaded interstitial, hands its pause request to AudioService, and lets the ad close (5 s). */
    private void showAndDismiss() {
        // Clearing first makes the next recorded start the ad's pause request and nothing from
        // earlier.
        app.clearStartedServices();
        assertTrue(AdHelper.showInterstitial(activity));
        Intent pause = app.getNextStartedService();
        assertEquals(P + "audio.action.PAUSE_IF_PLAYING", pause.getAction());
        // Start ids 1, 2 and 3 follow the order in which the commands reach the service across a
        // test.
        audio.withIntent(pause).startCommand(0, 2);
        idle();
        // Advancing the clock by 5 s lets the ad close and send its follow-up request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void loadAdAsksTheBannerSlotsAndAddsNoView() {
        LinearLayout container = new LinearLayout(activity);
        AdHelper.loadAd(activity, container);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void interstitialPausesThePlayingTrackAndResumesItWhenClosed() {
        AudioService service = audio.get();
        // Plays the second track (index 1), so the resume check can tell it apart from the first.
        audio.withIntent(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)).startCommand(0, 1);
        idle();
        assertTrue(service.isPlaying());
        AdHelper.loadAd(activity, new LinearLayout(activity));
        idle();

        showAndDismiss();
        assertTrue(service.isPaused());
        Intent resume = app.getNextStartedService();
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", resume.getAction());
        audio.withIntent(resume).startCommand(0, 3);
        assertTrue(service.isPlaying());
        // The resumed track is the one that was paused, not a restart from the first track.
        assertEquals(service.getPlaylist().getItem(1).uri, service.getCurrentItem().uri);
    }

    @Test
    public void withNothingPlayingNothingResumesAndTheNextAdWaitsForRefresh() {
        AdHelper.loadAd(activity, new LinearLayout(activity));
        idle();

        showAndDismiss();
        // With nothing paused by the ad, closing it asks the service for nothing.
        assertNull(app.getNextStartedService());
        assertTrue(audio.get().isStopped());

        // The shown interstitial is used up, so a second show fails until refresh loads another.
        assertFalse(AdHelper.showInterstitial(activity));
        AdHelper.refresh();
        idle();
        assertTrue(AdHelper.showInterstitial(activity));
    }

    @Test
    public void failedLoadGoesOnToTheNextSlot() {
        // The first slot's load is asserted to fail; showing still succeeds because loading goes
        // on through the later slots.
        AdMobInterstitialHelper unfilled = new AdMobInterstitialHelper("${mivorio.ads.interstitial.mivorio.admob.pool.id}");
        AdHelper.interstitials = new InterstitialHelperBase[]{unfilled, new NoOpInterstitialOne(),
                new AdMobInterstitialHelper("ca-app-pub-3940256099942544/1033173712")};
        AdHelper.loadAd(activity, new LinearLayout(activity));
        idle();

        assertFalse(unfilled.isInterstitialLoaded());
        assertTrue(AdHelper.showInterstitial(activity));
    }
}
