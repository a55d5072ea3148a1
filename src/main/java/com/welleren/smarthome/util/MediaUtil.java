/*
 * Adds saved snapshots and MP4 recordings to the media store. Both public methods start from
 * fileValues, which fills the path, name, size and time added from the file, then add the
 * type-specific columns. The entry is inserted through insert, which logs a failure and does not
 * throw, because the file on disk is already saved.
 */
package com.welleren.smarthome.util;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Registers snapshots and recordings in the media store, so the gallery shows them.
 */
public class MediaUtil {

    /**
     * time is when the snapshot was taken, in milliseconds.
     */
    public static void insertImage(String path, long time, int width, int height) {
        ContentValues values = fileValues(path);
        values.put(MediaStore.Images.Media.DATE_TAKEN, time);
        // The test is case-sensitive. Only a path ending in lowercase ".png" is marked image/png;
        // every other path, ".PNG" included, is marked image/jpeg.
        values.put(MediaStore.Images.Media.MIME_TYPE, path.endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * startTime is when the recording began, duration its length, both in milliseconds.
     */
    public static void saveVideoRecord(String path, long startTime, int width, int height, long duration) {
        ContentValues values = fileValues(path);
        values.put(MediaStore.Video.Media.DATE_TAKEN, startTime);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.WIDTH, width);
        values.put(MediaStore.Video.Media.HEIGHT, height);
        values.put(MediaStore.Video.Media.DURATION, duration);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static ContentValues fileValues(String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // File.length() reads the size at call time, so the file must be fully written first. A
        // missing file gives 0.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // DATE_ADDED is in seconds, while DATE_TAKEN above is in milliseconds.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        return values;
    }

    private static void insert(Uri uri, ContentValues values) {
        // The file is already written; a media store that refuses the entry only leaves it out of
        // the gallery.
        try {
            UiUtil.getContext().getContentResolver().insert(uri, values);
        } catch (Exception e) {
            LogUtil.logError("MediaUtil", "insert failed : " + e, false);
        }
    }
}
