// Stand-in for an ad network's interstitial ad: the ad network is not rebuilt here. It loads at
// once and, when shown, reports the ad closed, so the app's ad flow runs without a network.
package adnetwork;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {

    public interface Listener {
        void onAdClosed();

        void onAdFailedToShow();
    }

    private Listener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity) {
        if (!loaded) {
            listener.onAdFailedToShow();
            return;
        }
        loaded = false;
        listener.onAdClosed();
    }
}
