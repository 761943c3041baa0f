/*
 * Robolectric tests check three things: that AudioService broadcasts its state changes along with
 * the current item; that the interstitial helper always runs its follow-up action, whether or not
 * the ad can show; and that showing an ad pauses the playing song and records it in the static
 * InterstitialHelperBase.currentItem. setUp resets that static, registers fake media for both
 * files and builds one service per test. send feeds intents to that service directly and then
 * idles the main looper, so broadcasts and posted work are finished before each assertion.
 */
package com.taldenix.jordansandhusongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * Extra keys are written out as literal strings, so the tests pin the exact names that
     * receivers of the broadcast see.
     */
    private static final String EXTRA = "com.taldenix.jordansandhusongs.extra.";

    private final AudioItem song = new AudioItem("/music/song.mp3", "Song", "About", "audio/mpeg");
    private final AudioItem other = new AudioItem("/music/other.mp3", "Other", "About", "audio/mpeg");
    private Application app;
    private ActivityController<MainActivity> start;
    private AudioService audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        start = Robolectric.buildActivity(MainActivity.class).setup();
        // Empties the started-services queue, so that getNextStartedService in the pause test
        // returns only what the ad flow starts.
        shadowOf(app).clearStartedServices();
        // This field is static and outlives a single test, so a value left behind by an earlier
        // test could otherwise satisfy the assertions on it.
        InterstitialHelperBase.currentItem = null;
        for (AudioItem item : Arrays.asList(song, other)) {
            // MediaInfo(1000, 0) lets the shadow player prepare each file as a 1000 ms track with
            // no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The service is driven through onStartCommand rather than startService, so intents the
        // test sends never appear in the started-services queue.
        audio = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        start.destroy();
    }

    private void send(Intent intent) {
        audio.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(AudioItem item) {
        send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_ITEM, item));
    }

    @Test
    public void audioServiceBroadcastsPlayingThenPausedWithTheItem() {
        play(song);
        send(new Intent(AudioService.ACTION_PAUSE));
        List<String> states = new ArrayList<>();
        // Every broadcast is checked, so an extra broadcast of any kind fails either the action
        // check or the final list comparison.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertEquals("com.taldenix.jordansandhusongs.broadcast.STATE_CHANGED", intent.getAction());
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            assertEquals(song.file, ((AudioItem) intent.getParcelableExtra(EXTRA + "CURRENT_ITEM")).file);
            states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        assertEquals(Arrays.asList("Playing", "Paused"), states);
    }

    @Test
    public void showRunsTheActionOnceTheAdIsOverAndAtOnceWhenItCannotShow() {
        InterstitialHelperBase helper = AdController.getInterstitial();
        int[] runs = {0};
        // The stub ad loads at once, so show returns true and the action runs once when the ad
        // closes; the test then expects the helper to be loaded again.
        assertTrue(helper.show(start.get(), () -> runs[0]++));
        assertEquals(1, runs[0]);
        assertTrue(helper.isLoaded());

        // Once the activity is finishing, show returns false but still runs the action at once, so
        // runs goes from 1 to 2, and the loaded ad is kept.
        start.get().finish();
        assertFalse(helper.show(start.get(), () -> runs[0]++));
        assertEquals(2, runs[0]);
        assertTrue(helper.isLoaded());
    }

    @Test
    public void showPausesTheSongAndTheStartsReceiverRemembersIt() {
        play(song);
        AdController.getInterstitial().show(start.get(), null);
        // Showing the ad asks for the pause by starting AudioService, so the intent is taken from
        // the queue and delivered by hand to the service built in setUp.
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), pause.getComponent().getClassName());
        send(pause);
        assertEquals(song.file, InterstitialHelperBase.currentItem.file);
        assertFalse(InterstitialHelperBase.awaitingPause);

        play(other);
        // A pause that does not come from the ad leaves currentItem on the first song.
        send(new Intent(AudioService.ACTION_PAUSE));
        assertEquals(song.file, InterstitialHelperBase.currentItem.file);
    }
}
