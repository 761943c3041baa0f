/*
 * A background service that loads, expands and saves the single app-wide playlist, one request at
 * a time on the IntentService worker thread. Each step writes a PlaylistStatus both to a field and
 * to SharedPreferences, so other components can ask about progress through the static queries
 * without binding. Each outcome goes out as a broadcast carrying the file name or the playlist id.
 * The result lives in a static field that getPlaylist reads. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it flags the running PlaylistFile or PlaylistExpander and
 * stops the service once the queue is empty.
 */
package com.taldenix.jordansandhusongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Accepts LOAD with a file name and an optional maximum age, EXPAND with four string-array
 * resource ids and an optional save, SAVE with a file name, and CANCEL; any other action is
 * ignored.
 */
public class PlaylistManager extends IntentService {
    /**
     * In-memory copy of the status; the persisted copy in SharedPreferences is what the static
     * query methods read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared. A later LOAD handled by this instance is reported as
     * cancelled, and so is an EXPAND once a playlist is in memory.
     */
    private volatile boolean cancelled;
    /**
     * The file of the latest load or save. It is kept in a field so that onStartCommand and
     * onDestroy can mark it CANCELLED while the worker thread reads it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander of the latest EXPAND, kept so that a cancel can reach its running addTracks
     * loop.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and stays readable
     * by other components in the same process.
     */
    private static Playlist playlist;

    /**
     * Null until a LOAD delivers a fresh playlist or an EXPAND succeeds; SAVE and EXPAND both
     * start from this value.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status any instance stored, even
     * after that instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Uses the same persisted source as isLoadingOrExpanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * True while a SAVE is writing, including a save that follows an EXPAND, and while an EXPAND
     * runs.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Replaces the playlist for every caller of getPlaylist in the process.
     */
    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }


    /**
     * Every status change goes through here, which keeps the field and the stored copy in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // commit() writes synchronously, so the persisted status is already current when any
        // broadcast that follows is received.
        SharedPreferences preferences = getSharedPreferences("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name, which readStatus turns back with valueOf, so renaming a
                // PlaylistStatus value breaks reading a status stored under the old name.
                editor.putString("STATUS", newStatus.name());  // save current status
                editor.commit();
            }
        }
    }


    /**
     * Works with any context because it reads only the persisted status; UNKNOWN if nothing was
     * ever saved. valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // read the last saved status
                String defaultStatus = PlaylistStatus.UNKNOWN.name();
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", defaultStatus));
            }
        }
        return status;
    }


    /**
     * Returns the playlist only when the file was read and is fresh. Otherwise it returns null and
     * leaves the status at NOT_FOUND, STALE or ERROR_LOADING, or still at LOADING after a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist loadedPlaylist = null;

        // A new object for each load, stored in the field before reading so that a CANCEL arriving
        // mid-read marks this exact file.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before reading, so the time spent reading does not count towards the
                // file's age.
                long now = System.currentTimeMillis();  // current time
                playlistFile.read(this, fileName);
                if (playlistFile.isCancelled()
                        || playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    // A cancel leaves the caller's LOADING in place for onHandleIntent to report as
                    // cancelled; a failed read is reported as not loaded with ERROR_LOADING.
                    if (!playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return loadedPlaylist;
                }

                // Example: with maxAge 3600000 and a file written 1800000 ms before now, age is
                // 1800000 and the playlist loads as FRESH.
                long age = (now - playlistFile.timestamp);

                // maxAge of zero or less turns the age check off. A timestamp in the future gives
                // a negative age and counts as STALE. With the default of 86400000 ms, a file
                // written 25 hours ago is stale.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    loadedPlaylist = new Playlist(playlistFile, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE); // Too old, not valid
                }
            } catch (FileNotFoundException e) {
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                loadedPlaylist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }


    /**
     * Writes the given playlist to the private file and broadcasts PLAYLIST_SAVED, or sets
     * ERROR_SAVING and broadcasts ERROR; the static playlist itself is not changed.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        boolean error = true;
        // A null playlist or a null or empty name skips straight to ERROR_SAVING below.
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            // Needed because EXPAND calls this method directly without the SAVE branch; the SAVING
            // status also stops onDestroy from cancelling this file.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field so that onDestroy and CANCEL act on the file being written;
            // PlaylistFile.write itself never checks for a cancel.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;

                DataOutputStream dos = null;
                try {
                    try {
                        // MODE_PRIVATE truncates an existing file, so the old contents are gone as
                        // soon as this line runs.
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                        playlistFile.write(dos);
                        playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
                        error = false;
                    } catch (IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        // Rethrown so the outer catch handles the failure in one place after the
                        // stream is closed.
                        throw e;
                    } finally {
                        // An IOException from flush or close also reaches the outer catch and
                        // turns the save into an error, even after the state was set to DONE.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }

                if (!error) {
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                }
            } else {
                return;
            }
        }

        // Reached both for rejected arguments and for write failures; the file name goes into the
        // broadcast only when it is not null.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    /**
     * Sends one ERROR broadcast for every failure and every cancel. Receivers tell the cause from
     * the STATUS extra, and the operation from whether FILENAME or PLAYLIST_ID is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so setStatus must be called before this to report the
        // right cause.
        errorBroadcast.putExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorBroadcast.putExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorBroadcast.putExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorBroadcast);
    }


    public PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // Only the field of this instance is checked. A file in an ongoing save keeps its state; a
        // pending or writing file from another operation is marked CANCELLED.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                || playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // A cancelled expander stops its addTracks loop before the next track, and build then
        // returns null.
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent after another, so LOAD, EXPAND and SAVE never overlap.
     * Each sets its starting status before doing any work, so the static queries see it at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is even checked, so isLoadingOrExpanding
                // is true from the start of the request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.FILENAME");
                // Default maximum age is 24 hours (86400000 ms).
                final long maxAge = intent.getLongExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty file name skips loading and is reported as ERROR_LOADING
                // through the ERROR broadcast, not as PLAYLIST_NOT_LOADED.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Checked after loading, so a CANCEL that arrived during the read discards the
                    // result even if the read succeeded.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Only a fresh playlist replaces the static one; a stale or unreadable
                        // file leaves the previous playlist in place.
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers that call getPlaylist() see
                            // the new playlist.
                            setPlaylist(loadedPlaylist);
                            broadcast.putExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, such as
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            broadcast.putExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist already in memory, so it needs an earlier
                // successful LOAD or EXPAND. With none, it fails as ERROR_EXPANDING with neither a
                // file name nor an id.
                Playlist loadedPlaylist = getPlaylist();
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;

                    // All four resource ids must be given; the default 0 is not a valid resource
                    // id, and getStringArray throws for it.
                    int filesResId = intent.getIntExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int typesResId = intent.getIntExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    Playlist expandedPlaylist = null;
                    final String fileName = intent.getStringExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.FILENAME");

                    boolean savePlaylistAfterExpanding = false;
                    // A null file name passes this test, so saving is still requested and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(
                            "com.taldenix.jordansandhusongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false)) {
                        savePlaylistAfterExpanding = true;
                    }

                    // A CANCEL that arrived before this point ends the request before any
                    // resources are read, and nothing is saved.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // A new expander for each request, stored in the field before
                            // addTracks so that a CANCEL can stop it.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(typesResId);
                                expander.title = loadedPlaylist.title;
                                expander.images = loadedPlaylist.images;
                                expander.description = loadedPlaylist.description;
                                // The song list is passed on as is before addTracks adds the
                                // resource-based tracks.
                                expander.songList = loadedPlaylist.songList;
                                // Example: a loaded list of 3 songs and resource arrays of 2
                                // entries give an expanded playlist of 5 songs, while the loaded
                                // playlist keeps its 3.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A CANCEL during addTracks or build wins over a finished result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Null here also covers a missing Resources object, which is reported as
                        // ERROR_EXPANDING with the playlist id.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers read the expanded
                                // playlist.
                                setPlaylist(expandedPlaylist);
                                broadcast.putExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(broadcast);
                            }
                            // Saving happens after the EXPANDED broadcast, so receivers see
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.action.SAVE".equals(action)) {
                // Status is SAVING even when savePlaylist rejects a missing playlist or file name
                // and changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds at this moment, so a SAVE queued after
                // an EXPAND writes the expanded list.
                savePlaylist(getPlaylist(), intent.getStringExtra("com.taldenix.jordansandhusongs.PlaylistManager.extra.FILENAME"));
            } else if ("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.taldenix.jordansandhusongs.Audio265647.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread while onHandleIntent may be busy on the worker thread,
                // so CANCEL takes effect during a running job instead of waiting in the queue;
                // this is why the shared fields are volatile.
                cancelled = true;
                // Marking the file stops a running read before its next song; a write already in
                // progress is not interrupted.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once the queue is drained; onDestroy then cancels a pending
                // expander and marks a pending or writing file CANCELLED.
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent; onHandleIntent reaches it only after the
        // earlier work and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
