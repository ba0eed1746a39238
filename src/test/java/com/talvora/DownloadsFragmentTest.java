/*
 * Opens the Downloads page over files the tests create in the download folder, then checks the
 * grid it lists, the empty state, rescans on reopening, row actions chosen through a dialog, and
 * that leaving mid-scan throws nothing. The scan runs as an AsyncTask whose executor is replaced,
 * inline in setUp and captured in one test, so the tests decide when its background part runs.
 */
package com.talvora;

import static com.talvora.Screens.home;
import static com.talvora.Screens.idle;
import static com.talvora.Screens.installHandler;
import static com.talvora.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talvora.activity.HomeActivity;
import com.talvora.extras.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsFragmentTest {

    private File folder;
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;

    @Before
    public void setUp() {
        // the scan runs where the host runs it, here at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the executor replaced just above, each scan's background work runs at once on the
        // thread that submits it; files created later in a test go into this same folder.
        folder = new File(FileUtils.Companion.getDownloadFolder());
        controller = home();
        activity = controller.get();
    }

    @After
    public void dismissDialogs() {
        Screens.dismissDialogs();
    }

    private void video(String name) throws Exception {
        assertTrue(new File(folder, name).createNewFile());
    }

    /** Opens the Downloads page and lets the scan and the loader's delays pass. */
    private RecyclerView openDownloads() {
        open(activity, R.id.nav_downloads);
        idle(2000);
        assertEquals(View.GONE, activity.findViewById(R.id.llLoader).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A RecyclerView that has not been laid out has no rows; measuring and laying it out at
        // 1080 by 1920 creates the child views that getChildAt reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static boolean showsEmptyState(HomeActivity activity) {
        // The empty state needs both: the error text shown and the list gone.
        return activity.findViewById(R.id.tvError).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.recyclerView).getVisibility() == View.GONE;
    }

    /** Taps the first row and picks an action of its dialog. */
    private void choose(RecyclerView list, String action) {
        // Relies on openDownloads having laid the list out, or there is no first child.
        list.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (action.equals(items.getItemAtPosition(i))) {
                // Clicks every item whose label matches, so a label listed twice would act twice
                // and an unknown label clicks nothing.
                items.performItemClick(null, i, i);
            }
        }
        // Idles so work the click posted has run before the caller checks.
        idle(0);
    }

    @Test
    public void downloadsListsTheFolderVideosWithThumbnailsAndRescans() throws Exception {
        // Tearing Glide down forces a fresh start on the next request, with debug logging on for
        // its tag, so the line naming the app's module is logged during this test.
        Glide.tearDown();
        ShadowLog.setLoggable("Glide", Log.DEBUG);
        video("a.mp4");
        video("b.mp4");
        // Not a video, so only the two .mp4 files count.
        assertTrue(new File(folder, "notes.txt").createNewFile());
        RecyclerView list = openDownloads();
        assertEquals("Downloads", activity.getSupportActionBar().getTitle());
        assertFalse(showsEmptyState(activity));
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(2, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.tvName);
        // The test does not fix row order, so either name is accepted.
        assertTrue(name.getText().toString().matches("[ab]\\.mp4"));
        assertNotNull("a Glide thumbnail request",
                list.getChildAt(0).findViewById(R.id.ivImage).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        boolean moduleUsed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Glide")) {
            moduleUsed |= item.msg.endsWith("AppGlideModule from annotation: com.talvora.extras.MyAppGlideModule");
        }
        assertTrue(moduleUsed);

        // Added after the first scan; switching away and back is what triggers the rescan.
        video("c.mp4");
        open(activity, R.id.nav_browse_facebook);
        List<Runnable> scans = new ArrayList<>();
        // From here scans are collected instead of run, so the test chooses when the background
        // part happens.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        open(activity, R.id.nav_downloads);
        idle(300);
        // Runs the captured scan on the test thread; the shown count must stay 2 until its result
        // reaches the main thread.
        scans.get(0).run();
        assertEquals("the shown list changes on the main thread alone", 2, list.getAdapter().getItemCount());
        // The main-thread delivery and the loader delay pass here, after which c.mp4 is listed.
        idle(2000);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void afterARotationOpeningDownloadsAgainRescansTheRestoredPage() throws Exception {
        // The video is created only after the page is restored and opened, so a count of 1 can
        // only come from the rescan when Downloads is opened again.
        openDownloads();
        activity = controller.recreate().get();
        openDownloads();
        video("a.mp4");
        open(activity, R.id.nav_browse_facebook);
        assertEquals(1, openDownloads().getAdapter().getItemCount());
    }

    @Test
    public void leavingBeforeTheScanOrTheLoaderEndsIsQuiet() {
        // left before the scan ends
        open(activity, R.id.nav_downloads);
        // No assertions: the test passes if tearing the screen down while its scan or loader is
        // pending throws nothing.
        controller.pause().stop().destroy();
        // left after the scan, before the loader hides
        ActivityController<HomeActivity> second = home();
        open(second.get(), R.id.nav_downloads);
        idle(300);
        second.pause().stop().destroy();
        idle(2000);
    }

    @Test
    public void anEmptyFolderShowsTheErrorText() {
        // No files are created, so the scan finds nothing.
        openDownloads();
        assertTrue(showsEmptyState(activity));
    }

    @Test
    public void rowActionsWatchShareAndDelete() throws Exception {
        video("a.mp4");
        RecyclerView list = openDownloads();
        // Rows are opened and shared through a content URI under the app's file provider, not
        // through a file path.
        Uri uri = Uri.parse("content://com.talvora.android.fileprovider/downloads/a.mp4");

        installHandler("Player", Intent.ACTION_VIEW, null, "video/*");
        choose(list, "Watch");
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals(uri, watch.getData());

        choose(list, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The flag lets the receiving app read the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        choose(list, "Delete");
        assertFalse(new File(folder, "a.mp4").exists());
        assertEquals("File deleted successfully", ShadowToast.getTextOfLatestToast());
        // Deletion updates the same adapter in place, so it now has no rows and the empty state
        // returns.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(showsEmptyState(activity));
    }

    @Test
    public void aFailedDeleteKeepsTheRow() throws Exception {
        // a folder with something in it cannot be deleted
        File stuck = new File(folder, "stuck.mp4");
        // A directory named like a video is listed like one, and File.delete fails on it because
        // it holds a file.
        assertTrue(stuck.mkdir());
        assertTrue(new File(stuck, "part").createNewFile());
        RecyclerView list = openDownloads();
        choose(list, "Delete");
        assertEquals("Something went wrong while deleting file", ShadowToast.getTextOfLatestToast());
        assertTrue(stuck.exists());
        // The row stays and the empty state is not shown, since only a successful delete removes a
        // row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(showsEmptyState(activity));
    }
}
