/*
 * Wraps the ad network's InterstitialAd for InterstitialHelperBase. It loads ads, shows one only
 * when ads are enabled and the activity is still running, and asks AudioService to pause playback
 * just before showing.
 */
package com.taldenix.jordansandhusongs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import adnetwork.InterstitialAd;

/**
 * The app's interstitial: the action given to show() runs once the ad is over, shown or not.
 */
public class InterstitialHelper extends InterstitialHelperBase {

    private final InterstitialAd ad;

    InterstitialHelper(Context context) {
        ad = new InterstitialAd(context);
        // When the ad closes, onShowFinished is called before onDismissed; a failed show calls
        // only onShowFailed.
        ad.setListener(new InterstitialAd.Listener() {
            @Override
            public void onAdClosed() {
                onShowFinished();
                onDismissed();
            }

            @Override
            public void onAdFailedToShow() {
                onShowFailed();
            }
        });
    }

    @Override
    protected int getState() {
        return InterstitialState.RUN_ON_FINISH_OR_FAIL;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return adsEnabled && activity != null && !activity.isFinishing();
    }

    @Override
    protected boolean isLoaded() {
        return ad.isLoaded();
    }

    /**
     * Pauses the music first; AudioService's Paused broadcast then records what was playing.
     */
    @Override
    protected boolean tryShow(Activity activity) {
        // Returns false without pausing the music when no ad is loaded or the activity cannot show
        // one.
        if (!isLoaded() || !canShow(activity)) return false;
        // Set before the pause request is sent, so it is already true whenever AudioService's
        // broadcast comes back.
        awaitingPause = true;
        context.startService(new Intent(context, AudioService.class).setAction(AudioService.ACTION_PAUSE));
        ad.show(activity);
        return true;
    }

    @Override
    protected void load() {
        ad.load();
    }
}
