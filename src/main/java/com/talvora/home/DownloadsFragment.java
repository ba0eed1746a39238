/*
 * Shows the .mp4 files in the download folder as a three-column grid. onViewCreated connects the
 * RecyclerView to a FileListAdapter that shares this fragment's videoFiles list, then calls
 * loadVideos. That shows the loader and, after 300 ms, runs LoadVideosTask, which scans the folder
 * in the background. Back on the main thread, the task replaces the list's contents, notifies the
 * adapter and calls updateEmptyState. Views are looked up through findCachedView, whose cache is
 * cleared in onDestroyView, and Glide requests pause while the grid scrolls.
 */
package com.talvora.home;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.collections.CollectionsKt;

import com.bumptech.glide.Glide;
import com.talvora.R;
import com.talvora.adapter.FileListAdapter;
import com.talvora.extras.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DownloadsFragment extends Fragment {
    public static final Companion companion = new Companion((byte) 0);
    /**
     * The adapter holds this same list instance, so it must be changed in place with clear and
     * addAll and never reassigned.
     */
    private final List<File> videoFiles = new ArrayList<>();
    /**
     * Null until onViewCreated, which is why the task checks it before notifying.
     */
    private FileListAdapter adapter;
    /**
     * Maps view ids to views; created on the first lookup.
     */
    private HashMap viewCache;

    /**
     * Static accessors through which LoadVideosTask reaches the private list and adapter.
     */
    public static final List access$getVideoFiles(DownloadsFragment downloadsFragment) {
        return downloadsFragment.videoFiles;
    }

    public static final FileListAdapter access$getAdapter(DownloadsFragment downloadsFragment) {
        return downloadsFragment.adapter;
    }

    /**
     * The list/error choice below is applied at once, while the loader is hidden 1000 ms later.
     * new Handler() posts to the calling thread's Looper, so call this on the main thread, as
     * onPostExecute does. Once the view is destroyed there is nothing left to update.
     */
    public final void updateEmptyState() {
        if (getView() == null) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                LinearLayout linearLayout = (LinearLayout) DownloadsFragment.this.findCachedView(R.id.llLoader);
                if (linearLayout != null) {
                    linearLayout.setVisibility(View.GONE);
                }
            }
        }, 1000L);
        // Show the list when it has videos, otherwise the error text.
        if (CollectionsKt.any(this.videoFiles)) {
            RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.recyclerView);
            recyclerView.setVisibility(View.VISIBLE);
            AppCompatTextView appCompatTextView = (AppCompatTextView) findCachedView(R.id.tvError);
            appCompatTextView.setVisibility(View.GONE);
            return;
        }
        RecyclerView recyclerView2 = (RecyclerView) findCachedView(R.id.recyclerView);
        recyclerView2.setVisibility(View.GONE);
        AppCompatTextView appCompatTextView2 = (AppCompatTextView) findCachedView(R.id.tvError);
        appCompatTextView2.setVisibility(View.VISIBLE);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_downloads, viewGroup, false);
    }

    /**
     * Call only while the view exists: findCachedView returns null otherwise, and setVisibility
     * would then throw.
     */
    public final void loadVideos() {
        LinearLayout linearLayout = (LinearLayout) findCachedView(R.id.llLoader);
        linearLayout.setVisibility(View.VISIBLE);
        // Each call starts a new task, so repeated calls can run several scans, and each result
        // replaces the list in turn.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                // doInBackground ignores its parameters, so an empty array is passed.
                new LoadVideosTask().execute(new String[0]);
            }
        }, 300L);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.recyclerView);
        // The span count of 3 sets the number of grid columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        FragmentActivity fragmentActivity = getActivity();
        // The fragment and the adapter share this list, so the task's updates reach the grid
        // through it.
        this.adapter = new FileListAdapter((Activity) fragmentActivity, this.videoFiles, this);
        RecyclerView recyclerView2 = (RecyclerView) findCachedView(R.id.recyclerView);
        recyclerView2.setAdapter(this.adapter);
        ((RecyclerView) findCachedView(R.id.recyclerView)).addOnScrollListener(new ScrollListener());
        // Runs after the adapter is set, so the task's results always have an adapter to notify.
        loadVideos();
    }

    /**
     * Returns null, without caching, when getView() yields null. An id that findViewById does not find
     * is stored as null and is searched again on the next call.
     */
    public final View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // A stored null counts as a miss, so ids that were not found are looked up again.
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View root = getView();
        if (root == null) {
            return null;
        }
        View findViewById = root.findViewById(i);
        this.viewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    @Override
    public final void onDestroyView() {
        // Clearing drops views from the destroyed hierarchy, so a view created again later is not
        // served stale entries.
        super.onDestroyView();
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * An inner class, so it holds the fragment and writes to its list when it finishes.
     */
    final class LoadVideosTask extends AsyncTask<String, String, String> {
        // Filled off the main thread; the adapter's list takes it over in onPostExecute.
        private final List<File> foundFiles = new ArrayList<>();

        public LoadVideosTask() {
        }

        @Override
        public final String doInBackground(String[] params) {
            File file = new File(FileUtils.Companion.getDownloadFolder());
            // A missing folder ends with an empty list.
            if (file.exists() & file.isDirectory()) {
                // listFiles returns null on an I/O or permission error, which leaves foundFiles
                // empty.
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (int i = 0; i < listFiles.length; i++) {
                        String absolutePath = listFiles[i].getAbsolutePath();
                        // The suffix match is case-sensitive and covers only direct children:
                        // ".MP4" files and subfolders are skipped.
                        if (absolutePath.endsWith(".mp4")) {
                            foundFiles.add(listFiles[i]);
                        }
                    }
                }
            }
            return "";
        }

        @Override
        public final void onPostExecute(String fileUrl) {
            // onPostExecute runs on the main thread, so the shared list is changed only there,
            // never during the background scan.
            List<File> videoFiles = DownloadsFragment.access$getVideoFiles(DownloadsFragment.this);
            videoFiles.clear();
            videoFiles.addAll(foundFiles);
            FileListAdapter access$getAdapter = DownloadsFragment.access$getAdapter(DownloadsFragment.this);
            if (access$getAdapter != null) {
                access$getAdapter.notifyDataSetChanged();
            }
            // If the view is already gone, updateEmptyState returns at once, but the list and
            // adapter have still been updated.
            DownloadsFragment.this.updateEmptyState();
        }
    }

    // Switches Glide request handling depending on whether the list is scrolling or idle.
    public static final class ScrollListener extends RecyclerView.OnScrollListener {
        ScrollListener() {
        }

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
            super.onScrollStateChanged(recyclerView, i);
            // State 0 is SCROLL_STATE_IDLE. Dragging and settling pause image loading, and it
            // resumes once the list stops.
            if (i != 0) {
                Glide.with(recyclerView.getContext()).pauseRequests();
            } else {
                Glide.with(recyclerView.getContext()).resumeRequests();
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
