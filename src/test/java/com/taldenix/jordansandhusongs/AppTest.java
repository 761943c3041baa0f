/*
 * Robolectric tests of app start-up and drawing setup. Launching the main activity must show the
 * texture-size layout, register the audio state receiver, start the cache load and then the
 * playlist load, and load an interstitial; after destroy the receiver must be gone. The Glide
 * modules declared in the manifest must ask for ARGB_8888 decoding. The layout must copy bitmap
 * limits from a hardware canvas, and must stop drawing after any draw.
 */
package com.taldenix.jordansandhusongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Walks the receivers that Robolectric recorded for the application. It returns true only for
     * an AudioServiceReceiver whose filter holds the STATE_CHANGED action, so a receiver of that
     * type registered for other actions does not count.
     */
    private static boolean stateReceiverRegistered(Application app) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof InterstitialHelperBase.AudioServiceReceiver
                    && wrapper.getIntentFilter().hasAction("com.taldenix.jordansandhusongs.broadcast.STATE_CHANGED")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsLayoutRegistersReceiverAndStartsServices() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so
        // everything registered or started during those steps is visible below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();

        // The content frame holds the inflated layout, so child 0 is the root of the activity's
        // layout.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof MaxTextureSizeLinearLayout);
        assertTrue(stateReceiverRegistered(app));

        // Started intents come back oldest first, so this order also checks that the cache load is
        // started before the playlist load.
        Intent cache = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheService.class.getName(), cache.getComponent().getClassName());
        assertEquals("com.taldenix.jordansandhusongs.AudioCache.action.LOAD_CACHE", cache.getAction());
        Intent playlist = shadowOf(app).getNextStartedService();
        assertEquals(PlaylistManager.class.getName(), playlist.getComponent().getClassName());
        assertEquals("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.action.LOAD", playlist.getAction());
        assertEquals(MainActivity.PLAYLIST_FILE,
                playlist.getStringExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.FILENAME"));
        // The interstitial must already be loaded when setup returns.
        assertTrue(AdController.getInterstitial().isLoaded());

        controller.destroy();
        // Destroy has to unregister the receiver, or it would still be listed here.
        assertFalse(stateReceiverRegistered(app));
    }

    @Test
    public void glideFindsTheConfigurationInTheManifestAndItAsksForArgb8888() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous builder record the format, because captured
        // locals must be effectively final.
        final DecodeFormat[] asked = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                asked[0] = format;
                return this;
            }
        };
        // Each module declared in the manifest metadata applies its options to the builder, so the
        // last format set is the one kept in asked[0].
        for (GlideModule module : new ManifestParser(app).parse()) {
            module.applyOptions(app, builder);
        }
        assertSame(DecodeFormat.PREFER_ARGB_8888, asked[0]);
    }

    @Test
    public void maxTextureSizeIsReadOffTheFirstHardwareCanvasOnly() {
        // These static fields are shared across tests, so they are reset to keep values from
        // earlier draws out of the checks.
        MaxTextureSize.maxWidth = 0;
        MaxTextureSize.maxHeight = 0;
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        // A plain Canvas is not hardware accelerated here, so no limits are copied, yet the layout
        // still turns its own drawing off.
        software.onDraw(new Canvas());
        assertEquals(0, MaxTextureSize.maxWidth);
        assertTrue(software.willNotDraw());

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        // A fresh layout starts with drawing enabled, which is what lets its onDraw run.
        assertFalse(layout.willNotDraw());
        // This canvas reports hardware acceleration and limits of 4096 by 2048, so both values
        // should land in MaxTextureSize.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, MaxTextureSize.maxWidth);
        assertEquals(2048, MaxTextureSize.maxHeight);
        assertTrue(layout.willNotDraw());
    }
}
