/*
 * Each request names a source URI and a target path. The service refuses an existing file unless
 * OVERWRITE is set, announces DOWNLOADING, checks the HTTP status and content type, then copies
 * the body to the file in 8 KB chunks. The outcome is one broadcast of DOWNLOADED, CANCELLED or
 * ERROR, tagged with the source URI so receivers can match it. Requests are handled one at a time
 * on the worker thread, and stopping the service sets the flag that the copy loop checks.
 */
package com.taldenix.jordansandhusongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file over HTTP for AudioCacheService and reports how it went as broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_DOWNLOADED = "com.taldenix.jordansandhusongs.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING = "com.taldenix.jordansandhusongs.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_CANCELLED = "com.taldenix.jordansandhusongs.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.taldenix.jordansandhusongs.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.taldenix.jordansandhusongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.taldenix.jordansandhusongs.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.taldenix.jordansandhusongs.extra.AUTOPLAY";
    private static final String EXTRA_ACCEPT_HEADER = "com.taldenix.jordansandhusongs.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.taldenix.jordansandhusongs.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.taldenix.jordansandhusongs.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.taldenix.jordansandhusongs.extra.ERROR_MESSAGE";

    /**
     * Set when the service is stopped; a download under way then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread while onHandleIntent may still be copying on the worker thread,
     * which is why the flag is volatile.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Every broadcast carries the source URI and the default category, so a receiver can filter by
     * action and still tell downloads apart.
     */
    private Intent broadcast(String action, String fromUri) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final File file = new File(toPath);

        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            sendBroadcast(broadcast(ACTION_ERROR, fromUri).putExtra(EXTRA_ERROR_MESSAGE, "File exists: " + toPath));
            return;
        }
        // Sent before the connection opens, so a listener learns the target path even if the
        // request fails right after.
        sendBroadcast(broadcast(ACTION_DOWNLOADING, fromUri).putExtra(EXTRA_TO_PATH, toPath));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Any status outside 200 to 299, for example 404, becomes an IOException and so an
            // ERROR broadcast carrying this message.
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared: a Content-Type of Audio/MPEG; charset=x becomes
            // audio/mpeg. The unacceptable list must therefore hold lowercase types without
            // parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The flag is checked between reads, so a cancel stops the copy once the current
                // read returns.
                for (int n = in.read(buffer); n != -1 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            // The partial file is removed, so a cancelled download leaves no truncated song at
            // toPath.
            if (cancelled) {
                file.delete();
                sendBroadcast(broadcast(ACTION_CANCELLED, fromUri));
            } else {
                sendBroadcast(broadcast(ACTION_DOWNLOADED, fromUri).putExtra(EXTRA_TO_PATH, toPath)
                        .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)));
            }
        } catch (IOException e) {
            // Any failure after the existence check removes the file at toPath, so no partial
            // download stays behind.
            file.delete();
            sendBroadcast(broadcast(ACTION_ERROR, fromUri).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
