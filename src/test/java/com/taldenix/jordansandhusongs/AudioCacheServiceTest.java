/*
 * Robolectric tests of the audio cache service against a local HTTP server that serves the same
 * five bytes as audio and as HTML. Each test binds to the service to hear status changes and sends
 * it intents through onStartCommand. It then plays the system's part by running the worker service
 * that the cache asked to start. The checks cover cached file contents, listener statuses,
 * broadcast order, refused downloads, deletion around onDestroy, and saving and reloading the
 * cache across service instances.
 */
package com.taldenix.jordansandhusongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taldenix.jordansandhusongs.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared start of every action, extra and broadcast name used below.
     */
    private static final String PREFIX = "com.taldenix.jordansandhusongs.";
    /**
     * Body served for both URLs; the cached file must match it byte for byte.
     */
    private static final byte[] SONG = {1, 2, 3, 4, 5};

    private Application app;
    private HttpServer server;
    private String song;
    private AudioCacheService service;
    /**
     * Statuses given to the listener, in the order they arrive.
     */
    private final List<Status> heard = new ArrayList<>();

    /**
     * Sends a 200 with the exact body length, then writes the body; closing the stream ends the
     * exchange.
     */
    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage lets the service's writable check pass; one test later switches it to
        // read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back after start to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", SONG));
        // Same bytes with an HTML type, so only the content type differs from the song.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", SONG));
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

        // create() runs only onCreate; starts are sent by hand through onStartCommand.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder must hand back this same instance, and the listener is set through it as a
        // bound client would do.
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent());
        assertSame(service, binder.getService());
        binder.getService().setListener((path, status) -> heard.add(status));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void start(AudioCacheService target, String action, String uri) {
        // Uses flags 0 and start id 1, with the URI under the FROM_URI extra.
        target.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra.FROM_URI", uri), 0, 1);
    }

    /**
     * Plays Android's part: runs the service that was last asked to start.
     */
    private void runStartedService() throws ClassNotFoundException {
        // Robolectric records started services instead of running them. This takes the oldest one,
        // builds it by class name and runs handleIntent on the test thread; if none was started,
        // next is null and this throws.
        Intent next = shadowOf(app).getNextStartedService();
        Class<?> type = Class.forName(next.getComponent().getClassName());
        Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(PREFIX + "AudioCache.broadcast.")) {
                // Removes the prefix plus the 21 characters of "AudioCache.broadcast.", so the
                // DOWNLOADED broadcast becomes "DOWNLOADED". The list holds every broadcast since
                // the test began, so callers read its last entry to get the newest.
                actions.add(intent.getAction().substring(PREFIX.length() + 21));
            }
        }
        return actions;
    }

    /**
     * Returns the path the service reports even when the download failed.
     */
    private String download(String uri) throws Exception {
        start(service, "DOWNLOAD", uri);
        runStartedService();
        return service.getFilePath(uri);
    }

    @Test
    public void downloadFetchesTheSongIntoTheCacheOnce() throws Exception {
        String path = download(song);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(song));
        // Every listener status comes with a STATUS_CHANGE broadcast, and DOWNLOADING and
        // DOWNLOADED also get their own named broadcasts.
        assertEquals(Arrays.asList(Status.QUEUED, Status.DOWNLOADING, Status.DOWNLOADED), heard);
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"),
                broadcasts());

        // A song that is already cached starts no worker and reports READY and ALREADY_IN_CACHE.
        start(service, "DOWNLOAD", song);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Status.READY, service.getStatus(song));
        List<String> sent = broadcasts();
        assertEquals("ALREADY_IN_CACHE", sent.get(sent.size() - 1));
    }

    @Test
    public void downloadRefusesHtmlEmptyPathsAndUnwritableStorage() throws Exception {
        String page = song.replace("song", "page");
        String path = download(page);
        assertEquals(Status.ERROR, service.getStatus(page));
        assertFalse(service.isDownloaded(page));
        // A path is still reported for the refused page, but no file is left there.
        assertFalse(new File(path).exists());
        List<String> sent = broadcasts();
        assertEquals("ERROR", sent.get(sent.size() - 1));

        // Both refusals return false before anything is queued: no item is added and no service is
        // started.
        assertFalse(service.download("", false, false));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(service.download(song, false, false));
        assertFalse(service.containsItem(song));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesADownloadedSong() throws Exception {
        String path = download(song);
        // Background work now runs at once on the calling thread; idling the main looper then
        // delivers the task's result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start(service, "DELETE", song);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(song));
        assertEquals(Status.READY, service.getStatus(song));
        List<String> sent = broadcasts();
        assertEquals("DELETED", sent.get(sent.size() - 1));

        // A delete that ends after the service is destroyed still reports its result.
        path = download(song);
        List<Runnable> tasks = new ArrayList<>();
        // The delete's background step is held in the list, so it can run after onDestroy.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        start(service, "DELETE", song);
        service.onDestroy();
        tasks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        sent = broadcasts();
        assertEquals("DELETED", sent.get(sent.size() - 1));
    }

    @Test
    public void savedCacheLoadsIntoANewServiceAndIsSavedBackOnDestroy() throws Exception {
        String path = download(song);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // A load of the file that is being saved waits for the save to end.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE"), 0, 1);
        // So far only the saver has been started.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        // Once the saver finishes and broadcasts SAVED, the waiting load is started, and the
        // second run performs it.
        runStartedService();
        assertTrue(broadcasts().contains("SAVED"));
        runStartedService();
        assertEquals(path, service.getFilePath(song));

        // A new instance starts with no entries, so the path and DOWNLOADED status can only come
        // from the saved file.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService loaded = controller.get();
        loaded.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE"), 0, 1);
        runStartedService();
        assertTrue(broadcasts().contains("LOADED"));
        assertEquals(path, loaded.getFilePath(song));
        assertTrue(loaded.isDownloaded(song));
        assertEquals(Status.DOWNLOADED, loaded.getStatus(song));

        // Destroying the service starts AudioCacheSaver with the cache file name it writes to.
        controller.destroy();
        Intent saveBack = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saveBack.getComponent().getClassName());
        assertEquals("com.taldenix.jordansandhusongs_cache.dat", saveBack.getStringExtra(PREFIX + "extra.FILENAME"));
    }
}
