/*
 * Robolectric tests drive the PlaylistManager intent service through its SAVE, LOAD, EXPAND and
 * CANCEL actions. After each action they check both the newest broadcast and the status persisted
 * in shared preferences. The playlist being worked on is a static read and written through
 * setPlaylist and getPlaylist, so setUp clears it and each test sets it before acting. Files
 * written by SAVE go to the app's private storage, where later LOAD intents in the same test read
 * them back.
 */
package com.taldenix.jordansandhusongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names carry a segment that extra keys lack; all three prefixes are
     * spelled out so the tests pin the exact strings.
     */
    private static final String ACTION = "com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.action.";
    private static final String BROADCAST = "com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.taldenix.jordansandhusongs.PlaylistManager.extra.";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlaylistManager.setPlaylist(null);
    }

    private static Intent intent(String action, String fileName) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private static IntentServiceController<PlaylistManager> handle(Intent intent) {
        // Each call builds a new service instance and runs the intent on the test thread, so only
        // static or persisted state carries from one call to the next.
        return Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The broadcast list keeps growing through the test, so this always reads the newest
        // broadcast and never an earlier one.
        return sent.get(sent.size() - 1);
    }

    private void assertLast(String broadcast, PlaylistStatus status) {
        assertEquals(BROADCAST + broadcast, lastBroadcast().getAction());
        // The broadcast action and the stored status are checked separately, because each reports
        // the outcome on its own channel.
        assertEquals(status, PlaylistManager.readStatus(app));
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Name " + id);
        expander.title = "Title";
        // A null description checks that null survives the save and load round trip asserted
        // later.
        expander.description = null;
        expander.images = new String[]{"a.png", "b.png"};
        // addTracks takes parallel arrays, one entry per track, so this playlist has a single
        // track.
        return expander.addTracks(new String[]{"song.mp3"}, new String[]{"Song"}, new String[]{"About"},
                new String[]{"audio/mpeg"}).build();
    }

    @Test
    public void saveWritesThePlaylistAndLoadReadsItBack() {
        PlaylistManager.setPlaylist(playlist("p1"));
        handle(intent("SAVE", "list.dat"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertEquals("list.dat", lastBroadcast().getStringExtra(EXTRA + "FILENAME"));

        // The static playlist is cleared before LOAD, so everything asserted below must have come
        // from the file; a loaded playlist reports FRESH rather than SAVED.
        PlaylistManager.setPlaylist(null);
        handle(intent("LOAD", "list.dat"));
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist loaded = PlaylistManager.getPlaylist();
        assertEquals("p1", loaded.id);
        assertEquals("Name p1", loaded.name);
        assertEquals("Title", loaded.title);
        assertNull(loaded.description);
        assertArrayEquals(new String[]{"a.png", "b.png"}, loaded.images);
        assertEquals(1, loaded.songList.size());
        AudioItem song = loaded.songList.get(0);
        assertEquals(Arrays.asList("song.mp3", "Song", "About", "audio/mpeg"),
                Arrays.asList(song.file, song.title, song.description, song.type));
    }

    @Test
    public void saveWithoutPlaylistOrNameIsAnError() {
        // setUp left no playlist, so SAVE fails; an empty file name fails the same way even once a
        // playlist is set.
        handle(intent("SAVE", "list.dat"));
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
        PlaylistManager.setPlaylist(playlist("p1"));
        handle(intent("SAVE", ""));
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
        // The failing status is also sent as its enum name in the STATUS extra.
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
        PlaylistManager.setPlaylist(playlist("p1"));
        handle(intent("SAVE", "old.dat"));
        // The file is at least 20 ms old when loaded with a 10 ms limit, so 20 > 10 and it is
        // rejected as STALE.
        Thread.sleep(20);
        handle(intent("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        handle(intent("LOAD", "missing.dat"));
        // A missing or unreadable file gives PLAYLIST_NOT_LOADED, while an empty name gives the
        // ERROR broadcast, though both of the last two carry ERROR_LOADING.
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // Mode 0 creates an empty private file, which cannot be read as a playlist.
        app.openFileOutput("broken.dat", 0).close();
        handle(intent("LOAD", "broken.dat"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        handle(intent("LOAD", ""));
        assertLast("ERROR", PlaylistStatus.ERROR_LOADING);
    }

    private static Intent expand() {
        // EXPAND reads its tracks from four bundled string-array resources that are passed by id.
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    @Test
    public void expandAppendsTheBundledTracksAndCanSave() {
        Playlist original = playlist("p1");
        PlaylistManager.setPlaylist(original);
        // With SAVE_AFTER_EXPANDING and a file name, one intent both expands and saves, so
        // PLAYLIST_EXPANDED is the second-to-last broadcast and PLAYLIST_SAVED the last.
        handle(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "big.dat"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent expanded = sent.get(sent.size() - 2);
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("p1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);

        Playlist playlist = PlaylistManager.getPlaylist();
        String[] files = app.getResources().getStringArray(R.array.track_files);
        // The original has 1 track; with n bundled files the result has 1 + n, and bundled track i
        // lands at index i + 1, so files[1] sits at index 2.
        assertEquals(1 + files.length, playlist.songList.size());
        assertEquals("song.mp3", playlist.songList.get(0).file);
        assertEquals(files[1], playlist.songList.get(2).file);
        assertEquals(app.getResources().getStringArray(R.array.track_titles)[1], playlist.songList.get(2).title);
        // The playlist passed in keeps its single track, so expanding leaves that object
        // unchanged.
        assertEquals(1, original.songList.size());
    }

    @Test
    public void expandWithoutPlaylistIsAnError() {
        handle(expand());
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelEndsLoadAndExpand() {
        PlaylistManager.setPlaylist(playlist("p1"));
        // This SAVE leaves a valid file, so the cancel below is the only reason the LOAD can end
        // early.
        handle(intent("SAVE", "list.dat"));

        IntentServiceController<PlaylistManager> loader =
                Robolectric.buildIntentService(PlaylistManager.class, intent("LOAD", "list.dat")).create();
        // CANCEL reaches the service through onStartCommand before handleIntent runs the LOAD the
        // service was built with, and that LOAD then ends as CANCELLED_LOADING.
        loader.get().onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        loader.handleIntent();
        assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);

        IntentServiceController<PlaylistManager> expander =
                Robolectric.buildIntentService(PlaylistManager.class, expand()).create();
        expander.get().onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        expander.handleIntent();
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // A cancelled expand still reports which playlist it was working on.
        assertEquals("p1", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        PlaylistManager.setPlaylist(playlist("p1"));
        handle(intent("SAVE", "list.dat"));
        // Right after a save the stored status is SAVED, which counts as neither saving nor
        // expanding.
        assertFalse(PlaylistManager.isSavingOrExpanding(app));
        // Writes EXPANDING straight into the preference file that readStatus uses, so the queries
        // below are tested without running the service.
        app.getSharedPreferences("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING satisfies all three queries.
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
    }
}
