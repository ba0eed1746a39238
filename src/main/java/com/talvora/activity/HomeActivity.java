/*
 * Runs a main screen with a side drawer that switches between three fragments in one container,
 * and shows a banner and a timed interstitial ad. onCreate sets up the toolbar, drawer and
 * navigation, shows the home fragment, loads the banner and requests consent status. The consent
 * result, either directly or through a consent form, decides whether loadInterstitialAd builds a
 * personalized or non-personalized request. Drawer taps post a 300 ms delayed page switch on the
 * shared handler, and showFragment hides every added fragment before it shows or adds the chosen
 * one. The same handler runs AdRefresher between onStart and onStop, and findCachedView memoizes
 * the view lookups used throughout.
 */
package com.talvora.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talvora.R;
import com.talvora.extras.AdAnalytics;
import com.talvora.home.DownloadsFragment;
import com.talvora.home.HelpFragment;
import com.talvora.home.HomeFragment;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public final class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds this same instance typed as Activity; the rating, sharing and interstitial code use it
     * as their Context.
     */
    private Activity activity = (Activity) this;

    // Lazily filled cache of views looked up by id
    private HashMap viewCache;

    /**
     * Set by showConsentForm and read back through getConsentForm inside the form's listener; null
     * until the consent check asks for a form.
     */
    private ConsentForm consentForm;

    /**
     * Replaced on every loadInterstitialAd call and null until a consent result triggers one;
     * AdRefresher checks it for null before showing anything.
     */
    private InterstitialAd interstitialAd;

    /**
     * Bound to the thread that constructs the activity, so the posted drawer switches and
     * AdRefresher run there; onDestroy clears everything still queued on it.
     */
    private final Handler handler = new Handler();

    /**
     * These three are created anew in each onCreate. showFragment adds one under its tag only when
     * the fragment manager has no fragment with that tag yet, and otherwise shows the tagged
     * instance already held.
     */
    private HomeFragment homeFragment;

    private DownloadsFragment downloadsFragment;

    private HelpFragment helpFragment;

    /**
     * Posted by onStart and then by its own run; built at the end of onCreate so it exists before
     * onStart posts it.
     */
    private AdRefresher adRefresher;

    /**
     * Stays true until openDownloadsFragment runs once, so the first downloads open skips the
     * reload.
     */
    private boolean firstLaunch = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        MobileAds.initialize(activity, getString(R.string.ADMOB_APP_ID));
        setSupportActionBar((Toolbar) findCachedView(R.id.toolbar));
        // Links the drawer to the toolbar's navigation icon; syncState after registering the
        // listener makes the icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity, (DrawerLayout) findCachedView(R.id.drawerLayout),
                (Toolbar) findCachedView(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        ((DrawerLayout) findCachedView(R.id.drawerLayout)).addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findCachedView(R.id.navView)).setNavigationItemSelectedListener(this);

        ((AppCompatTextView) findCachedView(R.id.tvAppVersion)).setText(getString(R.string.version, "1.0"));

        // After a recreation the fragment manager may already hold restored fragments under the
        // same tags; showFragment then shows those, and these new objects are never added.
        homeFragment = new HomeFragment();
        downloadsFragment = new DownloadsFragment();
        helpFragment = new HelpFragment();

        ((NavigationView) findCachedView(R.id.navView)).setCheckedItem(R.id.nav_browse_facebook);
        // Shows the home page first, matching the drawer item checked just above.
        showHomeFragment();

        AdView bannerAdView = (AdView) findCachedView(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();

        bannerAdView.loadAd(adRequest);
        // Every callback only reports to AdAnalytics, passing the ad network, the ad format and an
        // event label, plus the error code on failure.
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdAnalytics.INSTANCE.logAdEvent("Google", "Banner", "Loaded");
            }

            @Override
            public void onAdLoaded() {
                AdAnalytics.INSTANCE.logAdEvent("Google", "Banner", "Loaded");
            }

            @Override
            public void onAdFailedToLoad(int errno) {
                AdAnalytics.INSTANCE.logAdEvent("Google", "Banner", "Failed", errno);
            }

            @Override
            public void onAdOpened() {
                AdAnalytics.INSTANCE.logAdEvent("Google", "Banner", "Opened");
            }

            @Override
            public void onAdLeftApplication() {
                AdAnalytics.INSTANCE.logAdEvent("Google", "Banner", "Left_App");
            }

            @Override
            public void onAdClicked() {
                AdAnalytics.INSTANCE.logAdEvent("Google", "Banner", "Clicked");
            }
        });

        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {getString(R.string.ADMOB_PUBLISHER_ID)};
        // NON_PERSONALIZED loads a non-personalized interstitial. A status other than PERSONALIZED
        // shows the consent form only when the check in the condition is also true. Every
        // remaining case, including PERSONALIZED or another status with that check false, loads a
        // personalized interstitial.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    loadInterstitialAd(HomeActivity.this, false);
                } else if (consentStatus != ConsentStatus.PERSONALIZED && ConsentInformation.getInstance(getBaseContext()).d()) {
                    showConsentForm(HomeActivity.this);
                } else {
                    loadInterstitialAd(HomeActivity.this, true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errStr) {
                // Only logged, so no interstitial is created; AdRefresher then finds
                // interstitialAd null and keeps retrying every 30 s.
                Log.e("errorDescription>>>", errStr + "");
            }
        });

        adRefresher = new AdRefresher();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A page switch still waiting on its delay has no screen left to switch.
        handler.removeCallbacksAndMessages(null);

        ((AdView) findCachedView(R.id.bannerAdView)).destroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the web view's previous page only when a view with that id exists
        // and has history. In every other case the default key handling runs, and returning true
        // consumes the event.
        if (keyCode != KeyEvent.KEYCODE_BACK
                || findCachedView(R.id.webView) == null
                || !((WebView) findCachedView(R.id.webView)).canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        ((WebView) findCachedView(R.id.webView)).goBack();
        return true;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // The first ad attempt comes 60 s after each start. onStop removes any pending run, so the
        // refresh cycle only runs while the activity is started.
        handler.postDelayed(adRefresher, 60 * 1000);
    }

    @Override
    public final void onStop() {
        super.onStop();

        handler.removeCallbacks(adRefresher);
    }

    @Override
    public final void onBackPressed() {
        // An open drawer is closed first, so back leaves the screen only when the drawer is
        // already shut.
        if (((DrawerLayout) findCachedView(R.id.drawerLayout)).isDrawerOpen(GravityCompat.START)) {
            ((DrawerLayout) findCachedView(R.id.drawerLayout)).closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // The three page items defer their switch by 300 ms, while closeDrawer below starts
        // closing the drawer at once; rating and sharing act immediately. Any item id, listed or
        // not, closes the drawer and returns true, which marks the item as selected in the drawer.
        switch (item.getItemId()) {
            case R.id.nav_browse_facebook: {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openHomeFragment(HomeActivity.this);
                    }
                }, 300);
                break;
            }
            case R.id.nav_downloads: {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openDownloadsFragment(HomeActivity.this);
                    }
                }, 300);
                break;
            }
            case R.id.nav_help: {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openHelpFragment(HomeActivity.this);
                    }
                }, 300);
                break;
            }
            case R.id.nav_rate_app: {

                Activity activity = this.activity;
                // Tries the store app's market URI for this package first; when no activity
                // handles it, the catch opens the store's web page for the same package id
                // instead.
                String uristr = "market://details?id=" + activity.getPackageName();
                Uri uri = Uri.parse(uristr);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
                break;
            }

            case R.id.nav_share: {

                Activity activity = this.activity;
                // The shared text ends with the store web link built from this package's id and is
                // sent as plain text through ACTION_SEND.
                String android_url = "Download Facebook videos now in a minute. Link to play store..\n\nhttp://play.google.com/store/apps/details?id=" + activity.getPackageName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, android_url);
                sendIntent.setType("text/plain");
                activity.startActivity(sendIntent);
                break;
            }
        }

        ((DrawerLayout) findCachedView(R.id.drawerLayout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Keys are autoboxed ids. A lookup that finds nothing stores null, which fails the check on
     * the next call, so such ids are searched again each time. Found views stay in the map for the
     * activity's life, because it is never cleared.
     */
    private View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    // Hides every added fragment, then shows the one with the tag or adds the given one
    private final void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment existing;
        // TextUtils.isEmpty treats null and "" alike, so such a tag never matches and the given
        // fragment is always added.
        if (!TextUtils.isEmpty(tag)) {
            existing = getSupportFragmentManager().findFragmentByTag(tag);
        } else {
            existing = null;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        int size = fragments.size();
        // The target is hidden too, but the show added later in the same transaction leaves it
        // visible. For example, with home and downloads added, a help tap hides both and adds help
        // to the container.
        for (int index = 0; index < size; index++) {
            transaction.hide(fragments.get(index));
        }
        if (existing != null) {
            transaction.show(existing);
        } else {
            transaction.add(((FrameLayout) findCachedView(R.id.frameContainer)).getId(), fragment, tag);
        }
        // A drawer tap's switch can land after the screen has saved its state, when it was left
        // within the 300 ms.
        transaction.commitAllowingStateLoss();
    }

    private final void showHomeFragment() {
        ((Toolbar) findCachedView(R.id.toolbar)).setTitle(R.string.Browse_Facebook);
        HomeFragment fragment = homeFragment;
        if (fragment != null) {
            showFragment(fragment, "homeFragment");
        }
    }

    /**
     * These static methods take the activity explicitly, and the posted Runnables and the ad and
     * consent listeners call them with it.
     */
    public static final void openHomeFragment(HomeActivity homeActivity) {
        homeActivity.showHomeFragment();
    }

    public static final void openDownloadsFragment(HomeActivity homeActivity) {
        ((Toolbar) homeActivity.findCachedView(R.id.toolbar)).setTitle(R.string.Downloads);
        DownloadsFragment fragment = homeActivity.downloadsFragment;
        if (fragment != null) {
            homeActivity.showFragment(fragment, "downloadsFragment");
        }
        // The first open only clears the flag. Each later open calls loadVideos on the instance
        // that is shown, which after a recreation is the restored one.
        if (!homeActivity.firstLaunch) {
            DownloadsFragment shownFragment = (DownloadsFragment) homeActivity.getSupportFragmentManager().findFragmentByTag("downloadsFragment");
            if (shownFragment != null) {
                shownFragment.loadVideos();
            }
            return;
        }
        homeActivity.firstLaunch = false;
    }

    public static final void openHelpFragment(HomeActivity homeActivity) {
        ((Toolbar) homeActivity.findCachedView(R.id.toolbar)).setTitle(R.string.How_to_use);
        HelpFragment fragment = homeActivity.helpFragment;
        if (fragment != null) {
            homeActivity.showFragment(fragment, "helpFragment");
        }
    }

    /**
     * Each accessor reads the field at call time, so a listener or AdRefresher always gets the
     * interstitial or form that is current, not one captured earlier.
     */
    public static final InterstitialAd getInterstitialAd(HomeActivity homeActivity) {

        return homeActivity.interstitialAd;
    }

    public static final Handler getHandler(HomeActivity homeActivity) {
        return homeActivity.handler;
    }

    public static final AdRefresher getAdRefresher(HomeActivity homeActivity) {
        return homeActivity.adRefresher;
    }

    public static final ConsentForm getConsentForm(HomeActivity homeActivity) {
        return homeActivity.consentForm;
    }

    public static final void showConsentForm(final HomeActivity homeActivity) {
        URL privacyUrl;
        // A privacy URL string that does not parse is logged, and the form is then built with a
        // null URL.
        try {
            privacyUrl = new URL(homeActivity.getString(R.string.privacy_policy_url));
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            privacyUrl = null;
        }
        homeActivity.consentForm = new ConsentForm.Builder((Context) homeActivity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void a() {
                        ConsentForm form = getConsentForm(homeActivity);
                        if (form != null) {
                            form.b();
                        }
                    }

                    @Override
                    public void a(ConsentStatus consentStatus) {
                        // A NON_PERSONALIZED choice loads a non-personalized interstitial and
                        // PERSONALIZED a personalized one. Any other status loads nothing, so
                        // interstitialAd keeps its previous value, which may be null.
                        if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            loadInterstitialAd(homeActivity, false);
                            return;
                        }
                        if (consentStatus == ConsentStatus.PERSONALIZED) {
                            loadInterstitialAd(homeActivity, true);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // The error is only logged, and no interstitial is requested here.
                        Log.e("onConsentFormError>>>", errorDescription);
                    }
                }).a().b().c();
        ConsentForm form = homeActivity.consentForm;
        if (form != null) {
            form.a();
        }
    }

    public static final void loadInterstitialAd(final HomeActivity homeActivity, boolean personalizedAds) {

        final AdRequest adRequest;
        // The request is built once and captured for reloads. The non-personalized case passes an
        // extras bundle with "npa" set to "1" to the AdMob adapter, the ads SDK's way of marking a
        // request non-personalized.
        if (personalizedAds) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        // Each call creates a new InterstitialAd in place of the previous one, and the ad unit id
        // is set on it before loadAd as the SDK requires.
        homeActivity.interstitialAd = new InterstitialAd(((Context) homeActivity.activity));
        InterstitialAd interstitialAd = homeActivity.interstitialAd;
        if (interstitialAd != null) {
            interstitialAd.setAdUnitId(homeActivity.getString(R.string.interstitialAdId));
        }
        InterstitialAd interstitialAd2 = homeActivity.interstitialAd;
        if (interstitialAd2 != null) {
            interstitialAd2.loadAd(adRequest);
        }
        InterstitialAd interstitialAd3 = homeActivity.interstitialAd;
        if (interstitialAd3 != null) {
            interstitialAd3.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    AdAnalytics.INSTANCE.logAdEvent("Google", "Interstitial", "Loaded");
                }

                // Loads the next interstitial once the current one is closed
                @Override
                public void onAdClosed() {
                    // The reload reuses this request, so the consent choice holds.
                    InterstitialAd interstitialAd = getInterstitialAd(homeActivity);
                    if (interstitialAd != null) {
                        interstitialAd.loadAd(adRequest);
                    }
                    AdAnalytics.INSTANCE.logAdEvent("Google", "Interstitial", "Closed");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AdAnalytics.INSTANCE.logAdEvent("Google", "Interstitial", "Failed", errorCode);
                }

                @Override
                public void onAdOpened() {
                    AdAnalytics.INSTANCE.logAdEvent("Google", "Interstitial", "Opened");
                }

                @Override
                public void onAdLeftApplication() {
                    AdAnalytics.INSTANCE.logAdEvent("Google", "Interstitial", "Left_App");
                }

                @Override
                public void onAdClicked() {
                    AdAnalytics.INSTANCE.logAdEvent("Google", "Interstitial", "Clicked");
                }
            });
        }
    }

    // Shows the interstitial when it is ready and reschedules itself
    public final class AdRefresher implements Runnable {

        @Override
        public final void run() {

            if (getInterstitialAd(HomeActivity.this) != null)
            {
                InterstitialAd currentAd = getInterstitialAd(HomeActivity.this);

                if (currentAd.isLoaded())
                {
                    InterstitialAd readyAd = getInterstitialAd(HomeActivity.this);
                    if (readyAd != null) {
                        readyAd.show();
                    }

                    Handler refreshHandler = getHandler(HomeActivity.this);
                    AdRefresher refresher = getAdRefresher(HomeActivity.this);
                    // 60000 ms × 6 = 360000 ms, so six minutes pass between shown ads.
                    long delay = (long)60000 * 6L;
                    refreshHandler.postDelayed((Runnable)refresher, delay);
                    return;
                }
            }
            Handler retryHandler = getHandler(HomeActivity.this);
            AdRefresher retryRefresher = getAdRefresher(HomeActivity.this);
            // A retry follows when no interstitial exists yet or the current one has not finished
            // loading.
            long retryDelay = 30000L;
            retryHandler.postDelayed((Runnable)retryRefresher, retryDelay);
        }
    }

}
