// Stand-in for the AdMob SDK's InterstitialAd: its load always succeeds and showing it opens and
// closes it at once, as no ad server is reached here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdRequest request;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Makes the ad loaded and reports it, posted. */
    public void loadAd(AdRequest request) {
        this.request = request;
        handler.post(() -> {
            loaded = true;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the ad: reports it opened, then closed; it is no longer loaded. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            // Both callbacks run inside show(), where the SDK's ad opens a screen and reports
            // closed only once the user leaves it.
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
