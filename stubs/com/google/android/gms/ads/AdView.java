// Stand-in for the AdMob SDK's banner AdView: a plain view whose load always succeeds, as no ad
// server is reached here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports the load to the listener, posted, so a listener set after this call hears it. */
    public void loadAd(AdRequest request) {
        // Ignores the request and checks no ad size or unit id, both of which the SDK's banner
        // requires before loading.
        handler.post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    /** Destroys the banner: no callbacks after this. */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
