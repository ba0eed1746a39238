// Stand-in for the consent SDK's ConsentFormListener, under the names that HomeActivity overrides.
package com.google.ads.consent;

public abstract class ConsentFormListener {

    /** The form loaded. */
    public void a() {
    }

    /** The form closed with the user's choice. */
    public void a(ConsentStatus consentStatus) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
