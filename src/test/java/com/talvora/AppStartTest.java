/*
 * Starts the application in a sandbox of its own and checks what its start does: the app becomes
 * the shared instance, the font scale is forced back to 1.0 and analytics collection is switched
 * on.
 */
package com.talvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    // Analytics keeps one measurement instance per class loader, bound to the first app that asks:
    // a sandbox of this test's own makes this app's start that first one.
    @Config(fontScale = 1.3f, instrumentedPackages = "com.google.firebase.analytics")
    public void startHoldsTheAppTurnsAnalyticsOnAndResetsTheFontScale() throws Exception {
        TalvoRaApp app = (TalvoRaApp) RuntimeEnvironment.getApplication();
        assertSame(app, AppHolder.getApp());
        // The config asks for 1.3, so 1.0 here can only come from the app's start resetting it.
        assertEquals(1.0f, app.getResources().getConfiguration().fontScale, 0f);
        // At a font scale of 1.0 the scaled density equals the plain density, so both values must
        // have been updated.
        assertEquals(app.getResources().getDisplayMetrics().density,
                app.getResources().getDisplayMetrics().scaledDensity, 0f);

        // analytics stores the collection switch on its own worker thread
        SharedPreferences prefs = app.getSharedPreferences("com.google.android.gms.measurement.prefs", 0);
        // Polls at most 100 times 50 ms, about 5 s, idling the main thread between sleeps.
        for (int i = 0; i < 100 && !prefs.contains("measurement_enabled"); i++) {
            Thread.sleep(50);
            Screens.idle(0);
        }
        assertTrue(prefs.getBoolean("measurement_enabled", false));
    }
}
