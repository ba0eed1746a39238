/*
 * Provides static helpers for a video folder on external storage. They locate and create the
 * folder, open a video from it (or by URL when the local file is absent), delete a file with Toast
 * feedback, and format a GMT timestamp. Every helper is a static method of the nested Companion
 * class, and the outer class holds the shared date formatter. openFile appends the file name to
 * the getDownloadFolder path, which is why that path ends in a slash.
 */
package com.talvora.extras;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class FileUtils {
    public static final Companion companion = new Companion((byte) 0);
    /**
     * Day-month and time with no year; currentTimestamp resets its time zone to GMT on each use.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM HH:mm:ss", Locale.ENGLISH);
    private static final String FOLDER_NAME = "TalvoRa";

    public static final SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }

        /**
         * Builds the external storage root plus "/TalvoRa/". mkdir creates only that last segment,
         * and the path is returned whether or not mkdir succeeds.
         */
        public static String getDownloadFolder() {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            String absolutePath = externalStorageDirectory.getAbsolutePath();
            String str = absolutePath + "/TalvoRa/";
            if (!new File(str).exists()) {
                new File(str).mkdir();
            }
            return str;
        }

        /**
         * Prefers the local copy. If it is absent and the url is non-empty, the url is opened
         * instead; if both are missing, nothing happens.
         */
        public static void openFile(Activity activity, String url, String fileName) {
            File file = new File(getDownloadFolder() + fileName);
            try {
                if (!file.exists()) {
                    if (!TextUtils.isEmpty(url)) {
                        // setDataAndType adds the video MIME type so that only video-capable apps
                        // are matched. This branch calls startActivity without a resolveActivity
                        // check, so a missing handler ends in the catch.
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        intent.setDataAndType(Uri.parse(url), "video/*");
                        activity.startActivity(intent);
                        return;
                    }
                    return;
                }
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile((Context) activity, "com.talvora.android.fileprovider", file) : Uri.fromFile(file);
                Intent intent2 = new Intent("android.intent.action.VIEW");
                intent2.setDataAndType(uri, "video/*");
                // Without this grant, the receiving app cannot read the content URI.
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // When no app can play the video, nothing is started and no message is shown.
                if (intent2.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Returns true only when File.delete succeeds. A missing file or a non-empty directory
         * gives false and the error Toast.
         */
        public static boolean deleteFile(Activity activity, File file) {
            try {
                if (file.delete()) {
                    Toast.makeText(activity, "File deleted successfully", Toast.LENGTH_SHORT).show();
                    return true;
                }
                Toast.makeText(activity, "Something went wrong while deleting file", Toast.LENGTH_SHORT).show();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "Something went wrong while deleting file", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public static String currentTimestamp() {
            // The time zone is set on the shared formatter at every call, so the output does not
            // depend on the device's zone.
            FileUtils.getDateFormat().setTimeZone(TimeZone.getTimeZone("gmt"));
            String format = FileUtils.getDateFormat().format(new Date());
            return format;
        }
    }
}
