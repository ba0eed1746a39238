/*
 * Exercises the browse page inside the home screen: its WebView settings, start page, progress bar
 * and script bridge, the video dialog raised by link clicks, resource loads and bridge calls, and
 * what its Download and Watch buttons do. Only one dialog is offered at a time, and the tests
 * check that this guard clears on dismissal, on rotation and after refused addresses. Downloads go
 * through the system download manager, whose shadow records the requests.
 */
package com.talvora;

import static com.talvora.Screens.home;
import static com.talvora.Screens.installHandler;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.talvora.activity.HomeActivity;
import com.talvora.extras.FileUtils;
import com.talvora.home.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * The query string stays in the download address but is left out of the file name, as the
     * request title "clip.mp4" shows.
     */
    private static final String VIDEO = "https://video.example.net/v/clip.mp4?token=1";

    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private WebView webView;

    @Before
    public void startHome() {
        controller = home();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    @After
    public void dismissDialogs() {
        Screens.dismissDialogs();
    }

    private HomeFragment.VideoBridge bridge() {
        // The bridge is found by the name it was registered under on the WebView.
        return (HomeFragment.VideoBridge) shadowOf(webView).getJavascriptInterface("FBDownloader");
    }

    private static AlertDialog videoDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog keeps returning the last dialog after it is dismissed, so isShowing is
        // what proves one is up now.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static void tap(int button) {
        videoDialog().getButton(button).performClick();
        // idle(0) lets work posted by the click run before the caller checks toasts or intents.
        Screens.idle(0);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void browsePageSetsUpTheWebViewAndShowsProgress() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // Checks a fragment of the user agent the page sets, not the whole string.
        assertTrue(webView.getSettings().getUserAgentString().contains("Droid Build/ESD20"));
        assertTrue(bridge() != null);
        assertEquals("https://m.facebook.com", shadowOf(webView).getLastLoadedUrl());

        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // Progress below 100 shows the bar with that value, and 100 hides it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void aVideoLinkOpensOneDialogAtATimeAndDownloadEnqueuesIt() {
        // The real address is URL-encoded in the src parameter of a redirect link, and the dialog
        // must decode it back to VIDEO.
        String link = "https://m.facebook.com/video_redirect/?src=" + Uri.encode(VIDEO) + "&source=media_collage";
        // A true result tells the WebView not to load the link itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        AlertDialog dialog = videoDialog();
        assertEquals("WATCH", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("DOWNLOAD", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("CANCEL", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // another video while the dialog is up is passed over
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://video.example.net/v/other.mp4");
        // Still one dialog shown: the second video was passed over, not queued.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        tap(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals("Added to download queue", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(VIDEO, shadowOf(request).getUri().toString());
        assertEquals("clip.mp4", shadowOf(request).getTitle().toString());
        // The destination is the folder path joined directly to the name, so the folder string
        // must end with a separator.
        assertEquals(Uri.parse("file://" + FileUtils.Companion.getDownloadFolder() + "clip.mp4"), shadowOf(request).getDestination());

        // once dismissed, the next video is offered
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://video.example.net/v/other.mp4");
        // getShownDialogs counts every dialog shown during the test, so 2 means exactly one new
        // one.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aRotationWithTheDialogUpLetsTheNextVideoThrough() {
        shadowOf(webView).getWebViewClient().onLoadResource(webView, VIDEO);
        // The first dialog belonged to the destroyed screen, so the new screen's guard must not
        // still think a dialog is up.
        webView = controller.recreate().get().findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onLoadResource(webView, VIDEO);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        videoDialog();
    }

    @Test
    public void downloadRefusesANameInTheFolderOrOutsideIt() throws Exception {
        // A file of that name already in the folder makes Download refuse before enqueuing.
        assertTrue(new File(FileUtils.Companion.getDownloadFolder(), "clip.mp4").createNewFile());
        bridge().processVideo(VIDEO, "clip.mp4");
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Video already downloaded or added to queue", ShadowToast.getTextOfLatestToast());

        // A name that climbs out of the folder is refused with the generic failure toast, and the
        // zero count below covers both refusals.
        bridge().processVideo(VIDEO, "../x.mp4");
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Downloading failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void aPageScriptsCallOpensTheDialog() throws Exception {
        HomeFragment.VideoBridge bridge = bridge();
        // A page script calls the bridge on a thread other than the main one; join and then
        // idle(0) let the dialog appear on the main thread.
        Thread script = new Thread(() -> bridge.processVideo(VIDEO, "clip.mp4"));
        script.start();
        script.join();
        Screens.idle(0);
        videoDialog();
    }

    @Test
    public void aVideoNotOfferedLetsTheNextOneThrough() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onLoadResource(webView, "https://www.youtube.com/v/clip.mp4");
        // An address from a refused host toasts and raises no dialog.
        assertEquals("Cannot download copyrighted material", ShadowToast.getTextOfLatestToast());
        // Each link differs from an accepted redirect in one way: a path that is not a redirect,
        // an http source, src not first, and an invalid percent escape.
        String[] links = {
                "https://m.facebook.com/watch/clip.mp4",
                "https://m.facebook.com/video_redirect/?src=" + Uri.encode("http://video.example.net/clip.mp4") + "&source=x",
                "https://m.facebook.com/video_redirect/?id=1&source=x&src=" + Uri.encode(VIDEO),
                "https://m.facebook.com/video_redirect/?src=%zz.mp4&source=x",
        };
        for (String link : links) {
            client.shouldOverrideUrlLoading(webView, link);
        }
        // Here .mp4 appears in the query, not at the end of the path.
        client.onLoadResource(webView, "https://video.example.net/?file=clip.mp4");
        assertNull(ShadowDialog.getLatestDialog());
        // If any refusal had left the guard set, this accepted video would be passed over.
        client.onLoadResource(webView, VIDEO);
        videoDialog();
    }

    @Test
    public void watchOpensTheLocalCopyOrElseTheAddress() throws Exception {
        bridge().processVideo(VIDEO, "clip.mp4");
        tap(DialogInterface.BUTTON_POSITIVE);
        Intent remote = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, remote.getAction());
        assertEquals(VIDEO, remote.getDataString());
        assertEquals("video/*", remote.getType());

        assertTrue(new File(FileUtils.Companion.getDownloadFolder(), "clip.mp4").createNewFile());
        bridge().processVideo(VIDEO, "clip.mp4");
        tap(DialogInterface.BUTTON_POSITIVE);
        assertNull("no viewer, nothing started", shadowOf(activity).getNextStartedActivity());

        installHandler("Player", Intent.ACTION_VIEW, null, "video/*");
        bridge().processVideo(VIDEO, "clip.mp4");
        tap(DialogInterface.BUTTON_POSITIVE);
        Intent local = shadowOf(activity).getNextStartedActivity();
        // The local copy is opened through the file provider, with read permission granted.
        assertEquals("content://com.talvora.android.fileprovider/downloads/clip.mp4", local.getDataString());
        assertEquals("video/*", local.getType());
        assertTrue((local.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void watchWithNoViewerForTheAddressToasts() {
        // From here an intent that nothing resolves fails to start; with the remote address
        // unviewable, the failure ends in a toast instead of a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge().processVideo(VIDEO, "clip.mp4");
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
