/*
 * On creation the activity first sets the interstitial context and its state receiver. It then
 * starts the cache load and the playlist load from playlist.dat, and only then preloads an ad,
 * which needs that context.
 */
package com.taldenix.jordansandhusongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: shows the main layout and sets the app's services going.
 */
public class MainActivity extends Activity {

    static final String PLAYLIST_FILE = "playlist.dat";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before AdController.preload, which creates nothing while this context is null.
        InterstitialHelperBase.context = getApplicationContext();
        InterstitialHelperBase.registerStateReceiver(getApplicationContext());

        startService(new Intent(this, AudioCacheService.class)
                .setAction("com.taldenix.jordansandhusongs.AudioCache.action.LOAD_CACHE"));
        startService(new Intent(this, PlaylistManager.class)
                .setAction("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.action.LOAD")
                .putExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE));
        AdController.preload();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate and uses the same application context.
        InterstitialHelperBase.unregisterStateReceiver(getApplicationContext());
        super.onDestroy();
    }
}
