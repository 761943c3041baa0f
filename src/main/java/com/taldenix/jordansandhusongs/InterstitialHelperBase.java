/*
 * Base for interstitial ad helpers that runs a caller's action at a point set by the subclass's
 * getState. show stores the action, then runs it before showing, after showing, or right away when
 * tryShow fails; subclasses call onShowFinished or onShowFailed later to run it for the
 * finish-based states. Each of these paths asks AdController to preload. A single static broadcast
 * receiver stores the current audio item when playback pauses while awaitingPause is set.
 */
package com.taldenix.jordansandhusongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    private Runnable pendingAction;
    static boolean awaitingPause;
    static boolean hasPendingStart;
    static Context context;
    static AudioItem currentItem;

    private static AudioServiceReceiver stateReceiver;
    boolean adsEnabled = true;

    static void registerStateReceiver(Context context) {
        // The null check keeps one receiver registered across all instances, so repeated calls do
        // nothing until unregisterStateReceiver clears the field.
        if(stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.jordansandhusongs.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if(stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so when show runs the action before showing, the later call
            // here finds nothing and it does not run twice.
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if(getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdController.preload();
        }

        boolean shown = tryShow(activity);
        // When the ad did not show, the action runs now whatever the state, so it is not left
        // pending.
        if(!shown || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdController.preload();
        }
        return shown;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean tryShow(Activity activity);

    protected abstract void load();

    protected void onDismissed() {

    }

    protected final void onShowFinished() {
        if(getState() == InterstitialState.RUN_ON_FINISH || getState() == InterstitialState.RUN_ON_FINISH_OR_FAIL) {
            runPendingAction();
        }
        AdController.preload();
    }

    protected final void onShowFailed() {
        if(getState() == InterstitialState.RUN_ON_FINISH_OR_FAIL) {
            runPendingAction();
        }
        AdController.preload();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || !"com.taldenix.jordansandhusongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }
            String state = intent.getStringExtra("com.taldenix.jordansandhusongs.extra.STATE");
            // valueOf throws if the extra is missing or names no PlaybackState constant.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {

                case Paused:
                    // Only the first pause after awaitingPause is set stores the item, because the
                    // flag is then cleared.
                    if (awaitingPause) {
                        currentItem = intent.getParcelableExtra("com.taldenix.jordansandhusongs.extra.CURRENT_ITEM");
                        awaitingPause = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
