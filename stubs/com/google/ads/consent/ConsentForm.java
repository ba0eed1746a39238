// Stand-in for the consent SDK's ConsentForm: with nobody to choose, a shown form closes with
// NON_PERSONALIZED, which it stores.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {

    private final Context context;
    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
    }

    /** Loads the form and reports it loaded. */
    public void a() {
        if (listener != null) {
            listener.a();
        }
    }

    /** Shows the form; it closes with NON_PERSONALIZED, which is stored. */
    public void b() {
        // Nothing is shown and no one chooses: the status and the close come at once, inside the
        // call, while the SDK's form waits for the user.
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        if (listener != null) {
            listener.a(ConsentStatus.NON_PERSONALIZED);
        }
    }

    public static class Builder {

        private final Context context;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** Offers personalized ads. */
        public Builder a() {
            return this;
        }

        /** Offers non-personalized ads. */
        public Builder b() {
            return this;
        }

        /** Builds the form. */
        public ConsentForm c() {
            return new ConsentForm(this);
        }
    }
}
