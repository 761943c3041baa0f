/*
 * Takes a parcelled AudioCacheMap and a file name from the intent and writes the map with
 * AudioCacheMap.write into that private file on the worker thread. It then broadcasts SAVED or
 * ERROR with the file name. Only the name is sent back; the map itself stays with the caller.
 */
package com.taldenix.jordansandhusongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache that AudioCacheService hands it to one of the app's private files.
 */
public class AudioCacheSaver extends IntentService {

    private static final String ACTION_SAVED = "com.taldenix.jordansandhusongs.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_ERROR = "com.taldenix.jordansandhusongs.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE = "com.taldenix.jordansandhusongs.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.taldenix.jordansandhusongs.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

        // Starts as ERROR, so a missing map, a missing or empty name, or an exception from writing
        // all end in the ERROR broadcast.
        String result = ACTION_ERROR;
        if (cache != null && filename != null && filename.length() > 0) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                cache.write(out);
                result = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
