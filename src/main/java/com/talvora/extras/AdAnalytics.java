/*
 * Sends ad events to Firebase Analytics through two static overloads. When the analytics instance
 * from AppHolder.getApp() is present, each call sets the CATEGORY user property to EVENT_NAME. It
 * then builds a Bundle of time, source, type and status, plus an int error code in the
 * four-argument form, and logs it under EVENT_NAME. The instance is read fresh on each use and
 * null-checked every time.
 */
package com.talvora.extras;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.talvora.AppHolder;

public final class AdAnalytics {
    /**
     * The methods are all static, so callers use them without this instance.
     */
    public static final AdAnalytics INSTANCE = new AdAnalytics();
    /**
     * Bundle parameter names; they are not final, so reassigning one changes the key for every
     * later event.
     */
    private static String KEY_AD_FROM = "ad_from";
    private static String KEY_AD_TYPE = "ad_type";
    private static String KEY_AD_STATUS = "ad_status";
    private static String KEY_TIME = "time";
    private static String KEY_ERROR_CODE = "error_code";
    /**
     * CATEGORY is the user property name, and EVENT_NAME is both that property's value and the
     * logged event name.
     */
    private static String CATEGORY = "ABC";
    private static String EVENT_NAME = "AD";

    private AdAnalytics() {
    }

    /**
     * Logs one AD event with source, type, status and a GMT time string. When
     * AppHolder.getApp().analytics is null, nothing is logged and no error is raised.
     */
    public static void logAdEvent(String adFrom, String adType, String adStatus) {
        FirebaseAnalytics firebaseAnalytics = AppHolder.getApp().analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserProperty(CATEGORY, EVENT_NAME);
        }
        Bundle bundle = new Bundle();
        String timeKey = KEY_TIME;
        // currentTimestamp formats the day-month and time in GMT with no year, so events in
        // different years can share the same string.
        bundle.putString(timeKey, FileUtils.Companion.currentTimestamp());
        bundle.putString(KEY_AD_FROM, adFrom);
        bundle.putString(KEY_AD_TYPE, adType);
        bundle.putString(KEY_AD_STATUS, adStatus);
        // The instance is read again here rather than reused from above, so this second read needs
        // its own null check.
        FirebaseAnalytics firebaseAnalytics2 = AppHolder.getApp().analytics;
        if (firebaseAnalytics2 != null) {
            firebaseAnalytics2.logEvent(EVENT_NAME, bundle);
        }
    }

    /**
     * Same as the three-argument form, but the Bundle also carries error_code.
     */
    public static void logAdEvent(String adFrom, String adType, String adStatus, int errorCode) {
        FirebaseAnalytics firebaseAnalytics = AppHolder.getApp().analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserProperty(CATEGORY, EVENT_NAME);
        }
        Bundle bundle = new Bundle();
        String timeKey = KEY_TIME;
        bundle.putString(timeKey, FileUtils.Companion.currentTimestamp());
        bundle.putString(KEY_AD_FROM, adFrom);
        bundle.putString(KEY_AD_TYPE, adType);
        bundle.putString(KEY_AD_STATUS, adStatus);
        // The error code is stored with putInt, while the other values are strings.
        bundle.putInt(KEY_ERROR_CODE, errorCode);
        FirebaseAnalytics firebaseAnalytics2 = AppHolder.getApp().analytics;
        if (firebaseAnalytics2 != null) {
            firebaseAnalytics2.logEvent(EVENT_NAME, bundle);
        }
    }
}
