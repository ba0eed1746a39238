/*
 * Static steps shared by the Robolectric tests; each ends by running the main looper so that
 * posted and delayed work is done before a test asserts. adEvents sees only calls made through the
 * spy that watchAnalytics installs, so watching must start before the events. installHandler lets
 * the app's intents resolve to an outside activity.
 */
package com.talvora;

import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvora.activity.HomeActivity;

import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the tests do as the host and the user: start the home screen, tap, let time pass. */
final class Screens {

    private Screens() {
    }

    static ActivityController<HomeActivity> home() {
        // FileProvider keeps the paths of the first app that asked, while each test's app has
        // external storage of its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup runs create, start, post-create, resume and visible in turn, so the screen is laid
        // out on return.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(0);
        return controller;
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then, including
        // ones posted on the way; zero runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps a drawer item and lets the page switch's 300 ms pass. */
    static void open(HomeActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.navView)).getMenu().performIdentifierAction(itemId, 0);
        idle(300);
    }

    static void dismissDialogs() {
        // The list keeps every dialog shown so far, closed ones too, hence the isShowing check;
        // idle(0) then delivers dismiss callbacks, which Android sends as messages.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        idle(0);
    }

    /** Lets an activity of another app answer intents with this action, scheme or type. */
    static void installHandler(String name, String action, String scheme, String type) throws Exception {
        ComponentName component = new ComponentName("org.example.viewer", "org.example.viewer." + name);
        IntentFilter filter = new IntentFilter(action);
        // Android resolves implicit activity intents only to filters with CATEGORY_DEFAULT;
        // without it the app finds no handler.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // addIntentFilterForActivity throws NameNotFoundException for an activity the package
        // manager lacks, so the activity is added first.
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** Watches the app's own analytics instance. */
    static FirebaseAnalytics watchAnalytics() {
        TalvoRaApp app = AppHolder.getApp();
        // Because the field is replaced, only logs made through app.analytics from now on are
        // recorded; a reference taken earlier is not watched.
        app.analytics = spy(app.analytics);
        return app.analytics;
    }

    /** The AD events logged so far, each as "ad_type ad_status". */
    static List<String> adEvents(FirebaseAnalytics analytics) {
        ArgumentCaptor<Bundle> bundles = ArgumentCaptor.forClass(Bundle.class);
        // atLeast(0) lets this pass with no AD events, so it only collects; a bundle with ad_type
        // "banner" and no ad_status gives "banner null".
        verify(analytics, atLeast(0)).logEvent(eq("AD"), bundles.capture());
        List<String> events = new ArrayList<>();
        for (Bundle bundle : bundles.getAllValues()) {
            events.add(bundle.getString("ad_type") + " " + bundle.getString("ad_status"));
        }
        return events;
    }
}
