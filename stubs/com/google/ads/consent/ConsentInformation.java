// Stand-in for the consent SDK's ConsentInformation: one per app, holding the stored status; no
// consent server is reached, so the user's location is unknown.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static ConsentInformation instance;
    private final Context context;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ConsentInformation(app);
        }
        return instance;
    }

    /** Answers with the stored status, UNKNOWN until one is stored, posted. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // No server is asked and publisherIds is ignored, unlike the SDK, which fetches the status
        // over the network.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(consentStatus));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    /** Whether the user must be asked: true, as the location is unknown. */
    public boolean d() {
        return true;
    }
}
