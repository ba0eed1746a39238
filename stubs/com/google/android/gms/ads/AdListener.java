// Stand-in for the AdMob SDK's AdListener, under the names that HomeActivity overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The ad loaded. */
    public void a() {
    }

    /** The ad opened. */
    public void b() {
    }

    /** The user left the app. */
    public void c() {
    }

    /** The ad closed. */
    public void d() {
    }

    /** The ad was clicked. */
    public void e() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
