/*
 * Shows a list of files as rows, each with a square thumbnail and the file name, and offers Watch,
 * Share or Delete for a tapped row. The adapter keeps the list it is given rather than a copy, so
 * rows removed here also vanish from the caller's list. Each view holder sizes its thumbnail once,
 * when it is created, and sets a click listener that looks up the file by the row's current
 * adapter position. A delete goes through FileUtils. Only when that call reports success does the
 * adapter drop the file, redraw the rows and ask the DownloadsFragment to update its empty state.
 */
package com.talvora.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talvora.R;
import com.talvora.extras.FileUtils;
import com.talvora.home.DownloadsFragment;

import java.io.File;
import java.util.List;

public final class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;

    /**
     * The list is shared with the caller, and its indexes are the adapter positions.
     */
    List<File> files;
    DownloadsFragment downloadFragment;

    @Override
    public final int getItemCount() {
        return this.files.size();
    }

    public FileListAdapter(Activity activity, List<File> fileMutableList, DownloadsFragment downloadFragment) {
        super();
        this.activity = activity;
        this.files = fileMutableList;
        this.downloadFragment = downloadFragment;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout and viewType is ignored, so the type check in
        // onBindViewHolder always passes for holders made here.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_download_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) viewHolder;
            File file = this.files.get(position);
            // Glide decodes a bitmap straight from the file path into the thumbnail. Its load is
            // tied to the activity's lifecycle.
            Glide.with(this.activity).asBitmap().load(file.getAbsolutePath()).into((ImageView) videoViewHolder.thumbnailView);
            AppCompatTextView appCompatTextView = videoViewHolder.nameView;
            // An empty file name gives an empty label.
            CharSequence charSequence = "";
            if (!TextUtils.isEmpty(file.getName())) {
                charSequence = file.getName();
            }
            appCompatTextView.setText(charSequence);
        }
    }

    final class VideoViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout mainLayout;
        final AppCompatImageView thumbnailView;
        final AppCompatTextView nameView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.llMain);
            this.mainLayout = (LinearLayout) findViewById;
            View findViewById2 = itemView.findViewById(R.id.ivImage);
            this.thumbnailView = (AppCompatImageView) findViewById2;
            View findViewById3 = itemView.findViewById(R.id.tvName);
            this.nameView = (AppCompatTextView) findViewById3;
            // The margin is read in pixels for the screen's density, once per holder rather than
            // on every bind.
            int dimensionPixelSize = FileListAdapter.this.activity.getResources().getDimensionPixelSize(R.dimen.margin_5);
            Activity activity = FileListAdapter.this.activity;
            Resources resources = activity.getResources();
            DisplayMetrics displayMetrics;
            // Square thumbnail: a third of the screen width minus the margins on both sides
            int columnWidth = ((resources == null || (displayMetrics = resources.getDisplayMetrics()) == null) ? 0 : displayMetrics.widthPixels) / 3;
            // For a 1080 px wide screen and a 5 px margin, 1080 / 3 = 360, minus 10 gives a 350 px
            // square. With no resources or display metrics the width is 0, so the size becomes
            // minus twice the margin.
            int size = columnWidth - (dimensionPixelSize * 2);
            this.thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            this.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The position is read at click time, not at bind time, so it follows rows
                    // that have moved since they were bound.
                    int position = VideoViewHolder.this.getAdapterPosition();
                    // A row that is being rebound has no position yet.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    File file = FileListAdapter.this.files.get(position);
                    // The dialog reports the chosen item's index, which the listener below
                    // compares as 0, 1 or 2 in this order.
                    String[] options = {"Watch", "Share", "Delete"};
                    AlertDialog.Builder builder = new AlertDialog.Builder((Context) FileListAdapter.this.activity);
                    builder.setTitle("What would you like to do with this video?");
                    builder.setItems((CharSequence[]) options,
                            (DialogInterface.OnClickListener) new DialogInterface.OnClickListener(){
                        @Override
                        public final void onClick(DialogInterface dialog, int i) {
                            // The dialog is closed before any action runs.
                            dialog.dismiss();
                            if (i == 0) {
                                FileUtils.Companion companion = FileUtils.companion;
                                Activity activity = FileListAdapter.this.activity;
                                String name = file.getName();
                                // Only the file name is passed on, with an empty string as the
                                // second argument.
                                companion.openFile(activity, "", name);
                            } else if (i != 1) {
                                if (i == 2) {
                                    FileUtils.Companion companion = FileUtils.companion;
                                    // The list and the rows change only when the delete reports
                                    // success; a failed delete leaves the row in place.
                                    if (companion.deleteFile(FileListAdapter.this.activity, file)) {
                                        FileListAdapter.this.files.remove(position);
                                        // Every row is redrawn, since removing one entry shifts
                                        // the positions of all the entries after it.
                                        FileListAdapter.this.notifyDataSetChanged();
                                        // The fragment is told to recheck its empty state now that
                                        // the list is one entry shorter.
                                        FileListAdapter.this.downloadFragment.updateEmptyState();
                                    }
                                }
                            } else {
                                Activity activity = FileListAdapter.this.activity;
                                // The file is shared as a content URI from this FileProvider
                                // authority. Other apps can read it only through the permission
                                // flag added below.
                                Uri uri = FileProvider.getUriForFile((Context) activity, "com.talvora.android.fileprovider", file);
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.SEND");
                                intent.setType("video/*");
                                intent.putExtra("android.intent.extra.STREAM", (Parcelable) uri);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The send intent starts directly, without a chooser, from the
                                // same activity that shows the list.
                                activity.startActivity(intent);
                            }
                        }
                    });
                    builder.show();
                }

            });
        }

    }
}
