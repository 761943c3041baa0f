/*
 * Keeps one MediaPlayer for the life of the service. A PLAY intent resets the player, points it at
 * the item's file and prepares it in the background; the player's callbacks then move the state to
 * Playing or Stopped. Every state change, including those from the callbacks, goes through
 * setState, which broadcasts the state name together with the current item.
 */
package com.taldenix.jordansandhusongs;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the app's songs and broadcasts each change of its playback state with the current song.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Playing, Paused
    }

    static final String ACTION_PLAY = "com.taldenix.jordansandhusongs.action.PLAY";
    static final String ACTION_PAUSE = "com.taldenix.jordansandhusongs.action.PAUSE";
    static final String EXTRA_ITEM = "com.taldenix.jordansandhusongs.extra.ITEM";

    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns START_NOT_STICKY, so if the process is killed the service is not restarted and
     * playback does not resume.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getParcelableExtra(EXTRA_ITEM));
        } else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Playing) {
            // Reached only while Playing, so player is non-null here; a PAUSE while already paused
            // sends no broadcast.
            player.pause();
            setState(PlaybackState.Paused);
        }
        return START_NOT_STICKY;
    }

    private void play(AudioItem item) {
        if (item == null) return;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setState(PlaybackState.Stopped);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    setState(PlaybackState.Stopped);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        }
        // reset returns the player to its idle state from any state, which setDataSource needs
        // when a song is already loaded, playing or paused.
        player.reset();
        currentItem = item;
        try {
            player.setDataSource(item.file);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            setState(PlaybackState.Stopped);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent broadcast = new Intent("com.taldenix.jordansandhusongs.broadcast.STATE_CHANGED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.taldenix.jordansandhusongs.extra.STATE", newState.name());
        // currentItem is set before prepareAsync, so even the Stopped broadcast for a song that
        // failed names that song.
        broadcast.putExtra("com.taldenix.jordansandhusongs.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
