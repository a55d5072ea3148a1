/*
 * Checks that snapshots and recordings from the live view become files in a folder named after the
 * app on external storage, and rows in the media store. registered scans the shadow content
 * resolver's insert log for the first row inserted into a given table, and folder gives the
 * expected parent directory. setUp reports mounted storage with write permission and a bell
 * sending 640 x 360 frames. The tests then take storage away, stop a recording too early, or drop
 * the network while recording.
 */
package com.welleren.smarthome.mian.live;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellaLio.NativePlayer;
import com.welleren.smarthome.R;
import com.welleren.smarthome.ShadowRgb565Bitmap;
import com.welleren.smarthome.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.mian.live.LiveRun.devices;
import static com.welleren.smarthome.mian.live.LiveRun.icon;
import static com.welleren.smarthome.mian.live.LiveRun.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 5: a snapshot and a recording of the live picture, kept in the app's folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRgb565Bitmap.class)
public class SnapshotAndRecordTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        TestSupport.onWifi();
        // This width and height are what the saved PNG's pixels must measure.
        devices(",\"width\":640,\"height\":360", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        NativePlayer.load("{}");
    }

    /** What the app registered in the media store under that table, or null. */
    private static ContentValues registered(Uri table) {
        for (ShadowContentResolver.InsertStatement insert : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements())
            if (insert.getUri().equals(table)) return insert.getContentValues();
        return null;
    }

    private static File folder(LivePlayerActivity live) {
        return new File(Environment.getExternalStorageDirectory(), live.getString(R.string.app_name));
    }

    @Test
    public void savesASnapshotAsPng() {
        LivePlayerActivity live = watch().get();
        click(live.findViewById(R.id.iv_snap));
        // Saving finishes after the click returns, so the test waits for the media store row
        // before reading it.
        TestSupport.waitFor("snapshot registered", () -> registered(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) != null);

        ContentValues image = registered(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        File png = new File(image.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(folder(live), png.getParentFile());
        assertTrue(png.getName().endsWith(".png"));
        // The file is decoded back to check that it holds the whole frame at its own size.
        Bitmap frame = BitmapFactory.decodeFile(png.getPath());
        // 640 x 360 is the frame size given in setUp.
        assertEquals(640, frame.getWidth());
        assertEquals(360, frame.getHeight());
        assertEquals("image/png", image.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // the bell's frame is 16:9, registered as 1920 x 1080
        assertEquals(1920, (int) image.getAsInteger(MediaStore.Images.Media.WIDTH));
        assertEquals(1080, (int) image.getAsInteger(MediaStore.Images.Media.HEIGHT));
    }

    @Test
    public void withNoStorageASnapshotToastsInsteadOfSaving() {
        LivePlayerActivity live = watch().get();
        // Storage goes away after the live view is open, so the check happens at the moment of the
        // snapshot.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(live.findViewById(R.id.iv_snap));
        TestSupport.waitFor("the no-storage toast", () -> live.getString(R.string.mobile_no_sdCard).equals(ShadowToast.getTextOfLatestToast()));
        // No image row may be inserted at all.
        assertNull(registered(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void recordsAnMp4OfThreeSecondsOrMore() {
        LivePlayerActivity live = watch().get();
        ImageView rec = live.findViewById(R.id.iv_rec);

        // Two quick clicks make a recording too short: it is refused with a toast, leaves the
        // folder empty and registers no video.
        click(rec);
        click(rec);
        assertEquals(live.getString(R.string.rec_time_error), ShadowToast.getTextOfLatestToast());
        // list() returns null for a missing folder, so this line also requires the folder to exist
        // already.
        assertEquals(0, folder(live).list().length);
        assertNull(registered(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

        click(rec);
        assertEquals(R.drawable.rec_video_on, icon(rec));
        TextView time = live.findViewById(R.id.video_rec_time);
        // The timer text is HH:MM:SS with leading zeros, so string order is time order: "00:00:03"
        // and "00:01:00" pass, "00:00:02" does not.
        TestSupport.waitFor("three seconds of recording", () -> time.getText().toString().compareTo("00:00:03") >= 0);
        click(rec);
        assertEquals(R.drawable.live_rec_selector, icon(rec));
        ContentValues video = registered(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        File mp4 = new File(video.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(folder(live), mp4.getParentFile());
        assertTrue(mp4.getName().endsWith(".mp4") && mp4.length() > 0);
        assertEquals("video/mp4", video.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The duration column is in milliseconds, so 3000 is the three seconds waited for.
        assertTrue(video.getAsLong(MediaStore.Video.Media.DURATION) >= 3000);
    }

    @Test
    public void aNetworkDropSavesTheRecording() {
        LivePlayerActivity live = watch().get();
        click(live.findViewById(R.id.iv_rec));
        TextView time = live.findViewById(R.id.video_rec_time);
        TestSupport.waitFor("three seconds of recording", () -> time.getText().toString().compareTo("00:00:03") >= 0);

        ConnectivityManager cm = (ConnectivityManager) live.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the connectivity broadcast is how the drop is signalled;
        // idling the main looper delivers the broadcast before the check.
        shadowOf(cm).setActiveNetworkInfo(null);
        live.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Record is never clicked a second time, so losing the network alone must finish and
        // register the file.
        assertTrue(registered(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).getAsLong(MediaStore.Video.Media.DURATION) >= 3000);
    }
}
