/*
 * Keeps one process-wide interstitial helper, created on first use, and lets callers ask for an ad
 * to be fetched before one is shown.
 */
package com.taldenix.jordansandhusongs;

/**
 * Owns the app's one interstitial helper, made once the start has set InterstitialHelperBase.context.
 */
public final class AdController {

    private static InterstitialHelperBase interstitial;

    static InterstitialHelperBase getInterstitial() {
        // Returns null and creates nothing until InterstitialHelperBase.context is set; after
        // that, the first call creates the helper and every later call returns that same one.
        if (interstitial == null && InterstitialHelperBase.context != null) {
            interstitial = new InterstitialHelper(InterstitialHelperBase.context);
        }
        return interstitial;
    }

    /**
     * Loads the next interstitial unless one is loaded already.
     */
    static void preload() {
        InterstitialHelperBase helper = getInterstitial();
        if (helper != null && !helper.isLoaded()) {
            helper.load();
        }
    }
}
