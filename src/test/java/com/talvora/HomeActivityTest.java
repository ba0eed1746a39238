/*
 * Launches the home screen and checks its toolbar title, drawer menu and version text, the delayed
 * page switch from the drawer, back-key handling for the drawer and the in-page browser, the
 * screen's lifecycle around a pending switch, and the rate and share intents. Pages are found in
 * the fragment manager by the tags "homeFragment" and "helpFragment".
 */
package com.talvora;

import static com.talvora.Screens.home;
import static com.talvora.Screens.idle;
import static com.talvora.Screens.installHandler;
import static com.talvora.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.talvora.activity.HomeActivity;
import com.talvora.home.HelpFragment;
import com.talvora.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static CharSequence title(HomeActivity activity) {
        // Reads the toolbar's own title, which the first test also compares with the action bar's.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    private static Fragment page(HomeActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Lets the drawer's slide end, as the frames that draw it would. */
    private static void settle(DrawerLayout drawer) {
        // Advancing 1 s lets the slide's time pass, computeScroll applies the final position, and
        // idle(0) runs any callbacks that produced.
        idle(1000);
        drawer.computeScroll();
        idle(0);
    }

    @Test
    public void homeScreenShowsTheBrowsePageWithDrawerAndVersion() {
        HomeActivity activity = home().get();
        // Equal titles show that this toolbar is the one installed as the support action bar.
        assertEquals(activity.getSupportActionBar().getTitle(), title(activity));
        assertEquals("Browse Facebook", title(activity));
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tvAppVersion)).getText().toString());
        Menu menu = ((NavigationView) activity.findViewById(R.id.navView)).getMenu();
        // Items are compared by position, so both order and exact count matter.
        String[] items = {"Browse Facebook", "Downloads", "How to use", "Rate app", "Share"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getItem(i).getTitle().toString());
        }
        assertTrue(menu.findItem(R.id.nav_browse_facebook).isChecked());
        assertTrue(page(activity, "homeFragment") instanceof HomeFragment);
        assertTrue(page(activity, "homeFragment").isVisible());
    }

    @Test
    public void drawerItemSwitchesThePageLaterAndClosesTheDrawer() {
        HomeActivity activity = home().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // Passing false opens the drawer without animation, so it is fully open before the tap.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        // The switch is delayed 300 ms: at 299 ms the old title remains, and one more millisecond
        // switches it.
        idle(299);
        assertEquals("Browse Facebook", title(activity));
        idle(1);
        assertEquals("How to use", title(activity));
        Fragment help = page(activity, "helpFragment");
        assertTrue(help instanceof HelpFragment);
        assertTrue(help.isVisible());
        // The help page's first child view holds the text.
        TextView helpText = (TextView) ((ViewGroup) help.getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.help_text), helpText.getText().toString());
        // The home page is hidden, not removed, since it is still found by its tag.
        assertFalse(page(activity, "homeFragment").isVisible());
        // The drawer starts closing on the tap but needs its slide settled before it reports
        // closed.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        open(activity, R.id.nav_browse_facebook);
        assertEquals("Browse Facebook", title(activity));
        assertTrue(page(activity, "homeFragment").isVisible());
        // Going back reuses the kept home page and hides help again.
        assertFalse(help.isVisible());
    }

    @Test
    public void backClosesAnOpenDrawerAndStepsBackInTheBrowser() {
        HomeActivity activity = home().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it, and the activity keeps running.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        WebView webView = activity.findViewById(R.id.webView);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        // When the browser can go back, the key is consumed and goBack is called once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        // With no history the count stays 1, whatever the key handling then does.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void leavingRightAfterADrawerTapIsQuiet() {
        ActivityController<HomeActivity> controller = home();
        HomeActivity activity = controller.get();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navView)).getMenu();
        // sent to the background: the switch is there on return
        drawer.performIdentifierAction(R.id.nav_downloads, 0);
        controller.pause().stop().saveInstanceState(new Bundle());
        idle(300);
        controller.restart().start().resume();
        assertEquals("Downloads", title(activity));
        // closed
        open(activity, R.id.nav_browse_facebook);
        drawer.performIdentifierAction(R.id.nav_downloads, 0);
        // The screen is finished and destroyed before the delay, and the test passes only if the
        // delayed switch then throws nothing.
        activity.finish();
        controller.pause().stop().destroy();
        idle(300);
    }

    @Test
    public void rateAppOpensTheStoreOrElseTheStorePage() throws Exception {
        HomeActivity activity = home().get();
        open(activity, R.id.nav_rate_app);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Without activity checks, the first intent is recorded as started even though nothing
        // handles it.
        assertEquals("market://details?id=com.talvora", store.getDataString());

        // From here an intent that no activity resolves fails to start; with only an http browser
        // installed, the store intent fails and the fallback web page is opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installHandler("Browser", Intent.ACTION_VIEW, "http", null);
        open(activity, R.id.nav_rate_app);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.talvora", page.getDataString());
    }

    @Test
    public void shareAppSendsTheStoreLink() {
        HomeActivity activity = home().get();
        open(activity, R.id.nav_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The store link follows a blank line after the message text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nhttp://play.google.com/store/apps/details?id=com.talvora"));
    }
}
