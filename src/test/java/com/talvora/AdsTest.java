/*
 * Drives the home screen through Robolectric and checks the ad behaviour it logs: banner and
 * interstitial loads, the consent form and the non-personalized request extra, the timed
 * interstitial showings, and the fields of each logged ad event. Each test counts event names
 * recorded on the analytics instance captured just before it, so counts start from zero per test.
 * Consent is written to the consent store before the screen starts, because the launch is what
 * reads it.
 */
package com.talvora;

import static com.talvora.Screens.adEvents;
import static com.talvora.Screens.home;
import static com.talvora.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvora.activity.HomeActivity;
import com.talvora.extras.AdAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Captured fresh in watchAnalytics before every test; count and the verify calls all read this
     * one instance.
     */
    private FirebaseAnalytics analytics;

    @Before
    public void watchAnalytics() {
        analytics = Screens.watchAnalytics();
    }

    /**
     * Must run before home(), because the stored status is read when the screen launches; a later
     * call only affects the next launch.
     */
    private static void storeConsent(ConsentStatus status) {
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(status);
    }

    /** The AdMob extras of the interstitial's request, null when it has none. */
    private static Bundle adMobExtras(HomeActivity activity) {
        // Reads private fields by reflection: the interstitial's last request, then its map of
        // per-network extras keyed by adapter class, so renaming either field in the ad library
        // breaks this lookup.
        Object request = ReflectionHelpers.getField(HomeActivity.getInterstitialAd(activity), "request");
        Map<Class<?>, Bundle> extras = ReflectionHelpers.getField(request, "networkExtras");
        // Map.get gives null when no AdMob bundle was attached, which is how the personalized case
        // shows up.
        return extras.get(AdMobAdapter.class);
    }

    /**
     * Counts exact matches only, so "Interstitial Loaded" and "Interstitial Opened" never mix.
     */
    private int count(String event) {
        return Collections.frequency(adEvents(analytics), event);
    }

    @Test
    public void bannerLoadIsLogged() {
        home();
        assertEquals(1, count("Banner Loaded"));
    }

    @Test
    public void unknownConsentAsksAndTheFormsAnswerLoadsANonPersonalizedInterstitial() {
        HomeActivity activity = home().get();
        assertNotNull(HomeActivity.getConsentForm(activity));
        // With no stored status the form is shown, and its answer here leads to a request carrying
        // npa set to "1", the non-personalized marker the test name refers to.
        assertEquals("1", adMobExtras(activity).getString("npa"));
        assertEquals(1, count("Interstitial Loaded"));
    }

    @Test
    public void storedConsentDecidesTheInterstitial() {
        storeConsent(ConsentStatus.PERSONALIZED);
        HomeActivity personalized = home().get();
        assertNull(HomeActivity.getConsentForm(personalized));
        // A personalized choice attaches no AdMob extras at all, rather than an npa of another
        // value.
        assertNull(adMobExtras(personalized));

        // Second launch in the same test: the store is overwritten, so the new screen sees only
        // the latest status.
        storeConsent(ConsentStatus.NON_PERSONALIZED);
        HomeActivity nonPersonalized = home().get();
        assertNull(HomeActivity.getConsentForm(nonPersonalized));
        assertEquals("1", adMobExtras(nonPersonalized).getString("npa"));
    }

    @Test
    public void refresherShowsTheInterstitialAfterAMinuteThenEverySixAndTheCloseLoadsTheNext() {
        storeConsent(ConsentStatus.NON_PERSONALIZED);
        HomeActivity activity = home().get();
        // The 59 s and 1 s steps put the first check one second before the minute and the second
        // exactly on it.
        idle(59_000);
        assertEquals(0, count("Interstitial Opened"));
        idle(1_000);
        assertEquals(1, count("Interstitial Opened"));
        // Open, close and a second load all happen within that one step: one load at launch plus
        // one after closing gives 2, so the close is what requests the next interstitial.
        assertEquals(1, count("Interstitial Closed"));
        assertEquals(2, count("Interstitial Loaded"));
        assertTrue(HomeActivity.getInterstitialAd(activity).isLoaded());
        assertEquals("the next request keeps the consent choice", "1", adMobExtras(activity).getString("npa"));

        // The next showing is six minutes after the first, at 60 s + 360 s = 420 s; at 60 + 359 =
        // 419 s the count is still 1, and one more second makes it 2.
        idle(359_000);
        assertEquals(1, count("Interstitial Opened"));
        idle(1_000);
        assertEquals(2, count("Interstitial Opened"));
    }

    @Test
    public void stoppingTheScreenCancelsTheRefresher() {
        ActivityController<HomeActivity> controller = home();
        controller.pause().stop();
        // 600 s passes both the 60 s and the 420 s marks, so any timer still running would have
        // opened at least once.
        idle(600_000);
        assertEquals(0, count("Interstitial Opened"));
        // Shows events were still recorded, so the zero above does not come from logging being
        // off.
        assertFalse(adEvents(analytics).isEmpty());
    }

    @Test
    public void adEventsCarryTheirFieldsAndAGmtTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone 5 h 30 m ahead of GMT makes a local-time stamp differ by 19,800,000 ms, far past
        // the 60,000 ms bound below; the finally restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            AdAnalytics.logAdEvent("Google", "Banner", "Opened");
            AdAnalytics.logAdEvent("Google", "Interstitial", "Failed", 3);
        } finally {
            TimeZone.setDefault(zone);
        }
        // One user property call per event, hence two.
        verify(analytics, times(2)).setUserProperty("ABC", "AD");
        ArgumentCaptor<Bundle> bundles = ArgumentCaptor.forClass(Bundle.class);
        verify(analytics, times(2)).logEvent(eq("AD"), bundles.capture());
        List<Bundle> logged = bundles.getAllValues();

        Bundle opened = logged.get(0);
        assertEquals("Google", opened.getString("ad_from"));
        assertEquals("Banner", opened.getString("ad_type"));
        assertEquals("Opened", opened.getString("ad_status"));
        // The three-argument call leaves error_code out entirely instead of storing a default.
        assertFalse(opened.containsKey("error_code"));
        SimpleDateFormat gmt = new SimpleDateFormat("dd-MM HH:mm:ss", Locale.ENGLISH);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The pattern has no year, so both sides go through the same GMT formatter and parser,
        // which cancels the missing year and leaves only the difference in time of day.
        long skew = gmt.parse(opened.getString("time")).getTime() - gmt.parse(gmt.format(new Date())).getTime();
        assertTrue(opened.getString("time") + " is not the GMT time", Math.abs(skew) < 60_000);

        Bundle failed = logged.get(1);
        assertEquals("Failed", failed.getString("ad_status"));
        // The code is stored as an int, so Bundle.get returns an Integer that equals the boxed 3.
        assertEquals(3, failed.get("error_code"));
    }
}
