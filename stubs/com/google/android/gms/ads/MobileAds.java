// Stand-in for the AdMob SDK's MobileAds: no ad service is reached here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Initializes the SDK: takes the app id; nothing more. */
    public static void initialize(Context context, String appId) {
    }
}
