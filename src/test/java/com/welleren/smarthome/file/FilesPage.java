/*
 * Sets up the external folder the Files page reads and drives that page for the file tests. place
 * writes a named file with a chosen modification time and, for a video, a length that the shadow
 * metadata retriever reports. open starts MainActivity and switches to Files. rows, waitForRows,
 * tapRow and swipeTo read the grid, wait on it, open the viewer from a row and page through it.
 */
package com.welleren.smarthome.file;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.LocalFileSection;
import com.welleren.smarthome.file.activity.FileActivity;
import com.welleren.smarthome.file.adapter.FileAdapter;
import com.welleren.smarthome.index.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app's folder with the test's own files, and the Files page opened from the drawer. */
final class FilesPage {

    private FilesPage() {
    }

    /**
     * Called by every place call. mkdirs does nothing when the folder already exists, and the
     * mounted state is set again on each call.
     */
    static File folder() {
        // Robolectric's fake media store follows scoped storage: it refuses _data and throws on a
        // delete that matches no row. The app targets SDK 28, where neither happens; with no
        // provider the resolver only records what it is asked.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Any earlier storage state, such as a removed one, is overwritten here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "Welleren");
        folder.mkdirs();
        return folder;
    }

    /** A file modified on 2024-01-{day} at hh:mm; a video gets the given length (null: none). */
    static File place(String name, int day, int hour, int minute, String videoMs) throws IOException {
        File file = new File(folder(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each file holds the bytes of its own name, so no file is empty.
            out.write(name.getBytes());
        }
        // Month 0 is January for GregorianCalendar, and the time is in the JVM's default zone.
        // Example: day 6, hour 12, minute 0 gives noon on the sixth.
        long time = new GregorianCalendar(2024, 0, day, hour, minute).getTimeInMillis();
        file.setLastModified(time);
        if (videoMs != null) {
            // The shadow retriever reports this duration for this path. With null nothing is
            // registered for the file.
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, videoMs);
        }
        return file;
    }

    /** Starts the app and taps the drawer's Files item, with the storage permission granted. */
    static MainActivity open() {
        // Granted before the activity is built, so the app finds the permission already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume and makes it visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.tapDrawer(main, R.id.nav_file);
        return main;
    }

    static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.file_list);
    }

    /** The grid's rows: a day header, or a file name (with a video's length). */
    static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        for (Object row : ((FileAdapter) list(main).getAdapter()).getData()) {
            LocalFileSection section = (LocalFileSection) row;
            // The concatenation belongs to the else branch: a header gives only its text, a file
            // gives its name, and a video adds a space and its duration, as in rec.mp4 01:06.
            rows.add(section.isHeader ? section.header : new File(section.t.filePath).getName()
                    + (section.t.isPhoto ? "" : " " + section.t.duration));
        }
        return rows;
    }

    static void waitForRows(MainActivity main, int count) {
        // The null checks cover the time before the Files page has its list and adapter. Only an
        // exact count ends the wait, so a count never reached times out.
        TestSupport.waitFor(count + " rows", () -> list(main) != null && list(main).getAdapter() != null
                && list(main).getAdapter().getItemCount() == count);
    }

    /** Opens the viewer at the grid row the user taps, once its thumbnail shows. */
    static FileActivity tapRow(MainActivity main, int row) {
        // The row must be laid out; otherwise the holder is null and this line throws.
        View item = list(main).findViewHolderForLayoutPosition(row).itemView;
        TestSupport.waitFor("thumbnail", () -> ((ImageView) item.findViewById(R.id.file_img)).getDrawable() != null);
        item.performClick();
        // The tap only records the intent, and the viewer is then built from it by hand.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), started.getComponent().getClassName());
        // the intent reaches the viewer through a Parcel, as on a phone
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        FileActivity viewer = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    static void swipeTo(FileActivity viewer, int page) {
        ((ViewPager) viewer.findViewById(R.id.photo_viewpager)).setCurrentItem(page);
        // Idling lets the page change take effect, such as a video starting or stopping, before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
