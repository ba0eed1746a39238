/*
 * Checks the launcher screen through the manifest's own launch intent. When storage is held, it
 * shows its title, starts HomeActivity and finishes 2 s in. Otherwise it asks for storage and
 * moves on only after a granted result. Timing is checked on both sides of the 2 s mark by
 * stepping the main looper's clock with Screens.idle.
 */
package com.talvora;

import static com.talvora.Screens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvora.activity.HomeActivity;
import com.talvora.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * assertArrayEquals compares element by element, so this order must match the order in which
     * the splash screen requests them.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void withStorageHeldMovesOnToHomeAfterTwoSeconds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Activity splash = launch();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The title is the first child of the content view's first child; a change to the layout's
        // nesting breaks this lookup.
        assertEquals("TalvoRa", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
        // At 1900 ms nothing may have started; the next 100 ms reaches 2000 ms, when HomeActivity
        // must be started.
        idle(1900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(100);
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutStorageAsksAndMovesOnOnlyWhenGranted() {
        Activity splash = launch();
        idle(2000);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // getNextStartedActivity removes the intent it returns, so after the permission dialog's
        // intent the next call is null only if nothing else started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());

        int denied = PackageManager.PERMISSION_DENIED;
        // A denied result must start nothing and keep the splash screen open.
        splash.onRequestPermissionsResult(1002, STORAGE, new int[]{denied, denied});
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Granting first makes the app's permission state agree with the results array passed
        // next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        int granted = PackageManager.PERMISSION_GRANTED;
        splash.onRequestPermissionsResult(1002, STORAGE, new int[]{granted, granted});
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
