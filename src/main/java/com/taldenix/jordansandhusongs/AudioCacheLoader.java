/*
 * Runs on the IntentService worker thread, one request at a time. It opens the named private file,
 * decodes it with AudioCacheMap.read, and broadcasts either LOADED with the map or ERROR. Both
 * broadcasts carry the file name back, so a receiver can match each answer to its request.
 */
package com.taldenix.jordansandhusongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache that AudioCacheSaver wrote back into an AudioCacheMap for
 * AudioCacheService. A file that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    private static final String ACTION_LOADED = "com.taldenix.jordansandhusongs.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_ERROR = "com.taldenix.jordansandhusongs.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE = "com.taldenix.jordansandhusongs.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.taldenix.jordansandhusongs.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Stays null, which leads to the ERROR broadcast, when the name is missing or empty or
        // when reading fails partway.
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                // A missing file means nothing has been cached yet, so it counts as a successful
                // load of an empty map.
                cache = new AudioCacheMap();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(cache != null ? ACTION_LOADED : ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        if (cache != null) broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(broadcast);
    }
}
