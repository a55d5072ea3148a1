/*
 * Tests the screen that lists and plays a doorbell's recordings, opened from the device list, from
 * live view and from a push message. A device loaded into NativePlayer with a 50 ms tick serves
 * two days of recordings, and the helpers read back the file rows, the seek bar, the calendar's
 * marked days and the MediaStore inserts. The tests check which day is shown first and what
 * picking another day in the calendar does. They also cover pause, resume, seeking, moving on to
 * the next file and recording the playback to a saved video. The error screens for no SD card, an
 * offline device and another phone watching live are checked as well.
 */
package com.welleren.smarthome.mian.cloud;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellaLio.DoorBell;
import com.bellaLio.NativePlayer;
import com.welleren.smarthome.R;
import com.welleren.smarthome.ShadowRgb565Bitmap;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.PushMessage;
import com.welleren.smarthome.common.App;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.mian.cloud.adapter.CloudFolderAdapter_copy;
import com.welleren.smarthome.mian.live.LivePlayerActivity;
import com.welleren.smarthome.mian.live.LiveRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welleren.smarthome.TestSupport.awaitMessage;
import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.TestSupport.confirm;
import static com.welleren.smarthome.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12, job 2 and 3: the SD card's recordings, from each screen that opens them, and saving one. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * The same code is used to save the device in setUp and to describe it to NativePlayer, so
     * both sides agree on it.
     */
    private static final String DID = "AAA-123456-TOSEE";
    // two days in two years; the files of a day are listed newest first
    private static final String RECORDS = "{\"20240105\":[{\"file\":\"101500\",\"type\":0,\"last\":\"3\"},"
            + "{\"file\":\"113000\",\"type\":2,\"last\":\"400\"}],\"20231230\":[{\"file\":\"080000\",\"type\":1,\"last\":\"5\"}]}";
    /**
     * Set by openDeviceList and the message test; openFromDeviceList takes the next started
     * activity from it.
     */
    private MainActivity main;
    /**
     * Kept so tests can drive the recordings screen's lifecycle, e.g. destroying it to save a
     * running recording.
     */
    private ActivityController<CloudVideoActivity> screen;
    private CloudVideoActivity cloud;

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        TestSupport.saveDevice(DID, "Door", 1, -1);
        TestSupport.onWifi();
    }

    @After
    public void stopDevices() {
        // Loading an empty description clears the devices so nothing keeps ticking into the next
        // test.
        NativePlayer.load("{}");
    }

    private static void device(String status) {
        // status is spliced in raw as JSON: "{}" for a default device, or fields such as sd_total
        // or function_flag that a test wants changed.
        NativePlayer.load("{\"tick_ms\":50,\"devices\":[{\"did\":\"" + DID + "\",\"type\":1,\"admin\":\"123456\","
                + "\"status\":" + status + ",\"records\":" + RECORDS + "}]}");
    }

    private RecyclerView openDeviceList() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return TestSupport.deviceList(main);
    }

    private void openFromDeviceList() {
        // The re-watch button only starts an activity; the screen is built from that intent by
        // hand below.
        openDeviceList().getChildAt(0).findViewById(R.id.device_re_watch).performClick();
        // getNextStartedActivity consumes the intent, so this can only be done once per tap.
        screen = Robolectric.buildActivity(CloudVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        cloud = screen.get();
    }

    /** Lets the player run for a while (its ticks are 50 ms). */
    private static void pass(long ms) {
        // Wall-clock time is used because the player ticks on its own; with 50 ms ticks, pass(300)
        // spans about six of them.
        long end = System.currentTimeMillis() + ms;
        TestSupport.waitFor(ms + " ms", () -> System.currentTimeMillis() > end);
    }

    private SeekBar seek() {
        return cloud.findViewById(R.id.cloud_seek);
    }

    /** Drags the seek bar to that second and lets go. */
    private void seekTo(int second) {
        // Calling setProgress alone would not tell the screen a drag happened; the start and stop
        // callbacks around it do, as a touch would.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek()).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek());
        seek().setProgress(second);
        drag.onStopTrackingTouch(seek());
    }

    private static void grantStorage() {
        // Recording needs both the write permission and a mounted external storage, or nothing is
        // written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts a recording on the record button and lets it run three seconds. */
    private void recordThreeSeconds() {
        click(cloud.findViewById(R.id.cloud_recoder));
        // Waits on the screen's own recording clock, so three seconds is past the minimum length
        // the record button keeps.
        TestSupport.waitFor("three seconds", () -> text(cloud, R.id.video_rec_time).equals("00:00:03"));
    }

    private static void lay(View view) {
        // A detached RecyclerView makes no child views until it is measured and laid out; 1000 px
        // each way fits both rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
    }

    private int savedVideos() {
        // Each saved video adds one insert to the shadow content resolver, so this counts saves.
        return shadowOf(cloud.getContentResolver()).getInsertStatements().size();
    }

    /** The rows of the file list: time and length. */
    private List<String> files() {
        RecyclerView list = cloud.findViewById(R.id.cloud_recyclerview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Joins time and length, e.g. file 113000 lasting 400 s shows as "11:30:00 06:40";
            // trim drops the space when the length is empty.
            rows.add((((TextView) row.findViewById(R.id.rec_time)).getText() + " " + ((TextView) row.findViewById(R.id.rec_len)).getText()).trim());
        }
        return rows;
    }

    /** The days the calendar marks in the month it shows. */
    private static List<String> markedDays(View calendar) {
        RecyclerView grid = calendar.findViewById(R.id.rv_device_list);
        List<String> days = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView day = grid.getChildAt(i).findViewById(R.id.calendar_text);
            // A day counts as marked when its cell has a background.
            if (day.getBackground() != null) days.add(day.getText().toString());
        }
        return days;
    }

    @Test
    public void fromTheDeviceListShowsTheLatestDayAndTheCalendarPicksAnother() {
        device("{}");
        openFromDeviceList();
        // 20240105 is the newest day in RECORDS and holds two files.
        TestSupport.waitFor("the latest day's files", () -> files().size() == 2);
        assertEquals("2024 - 01 - 05", text(cloud, R.id.file_date));
        // Newest first: 113000 (400 s, 06:40) before 101500 (3 s, 00:03).
        assertEquals(Arrays.asList("11:30:00 06:40", "10:15:00 00:03"), files());
        // The seek bar's max is the file's length in seconds, so 400 means the newest file has
        // started.
        TestSupport.waitFor("the newest file playing", () -> seek().getMax() == 400);

        cloud.findViewById(R.id.file_date).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View calendar = popup.getContentView();
        TextView month = calendar.findViewById(R.id.calendar_text);
        // January 2024 has only the 5th in RECORDS.
        TestSupport.waitFor("the month of that day", () -> markedDays(calendar).size() == 1);
        assertEquals("2024-1", month.getText().toString());
        assertEquals(Arrays.asList("5"), markedDays(calendar));

        // the month before lies in a year not read yet: the calendar asks the device for it
        calendar.findViewById(R.id.arrow_left).performClick();
        // Only the 30th is recorded in December 2023.
        TestSupport.waitFor("December 2023", () -> month.getText().toString().equals("2023-12") && markedDays(calendar).size() == 1);
        assertEquals(Arrays.asList("30"), markedDays(calendar));
        RecyclerView grid = calendar.findViewById(R.id.rv_device_list);
        // Finds the cell showing 30 among the visible days and taps it.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView day = grid.getChildAt(i).findViewById(R.id.calendar_text);
            if (day.getText().toString().equals("30")) day.performClick();
        }
        // Picking a day closes the calendar.
        assertFalse(popup.isShowing());
        // 20231230 has a single file, 080000, 5 seconds long.
        TestSupport.waitFor("that day's file", () -> files().equals(Arrays.asList("08:00:00 00:05")) && seek().getMax() == 5);
        assertEquals("2023 - 12 - 30", text(cloud, R.id.file_date));
    }

    @Test
    public void playbackPausesResumesSeeksAndGoesOnToTheNextFile() {
        device("{}");
        openFromDeviceList();
        SeekBar seek = seek();
        // Progress above 1 shows playback is moving, not just loaded.
        TestSupport.waitFor("the first file playing", () -> seek.getMax() == 400 && seek.getProgress() > 1);

        cloud.findViewById(R.id.cloud_toggle_play).performClick();
        // Lets any tick already under way land before the paused value is read.
        pass(100);
        int paused = seek.getProgress();
        // 300 ms is about six ticks, none of which may move the bar while paused.
        pass(300);
        assertEquals(paused, seek.getProgress());
        cloud.findViewById(R.id.cloud_toggle_play).performClick();
        TestSupport.waitFor("progress after resuming", () -> seek.getProgress() > paused + 1);

        // Two seconds before the end of the 400 s file; after it comes 101500, 3 s long, the last
        // file of the day.
        seekTo(398);
        // the play toggle works again after the drag
        assertTrue(cloud.findViewById(R.id.cloud_toggle_play).isEnabled());
        // the end of the file starts the next one, the last one ends with the message
        TestSupport.waitFor("the next file", () -> seek.getMax() == 3);
        // After the 3 s file there is no later file, so the end message shows.
        TestSupport.waitFor("the end message", () -> cloud.findViewById(R.id.status_text).getVisibility() == View.VISIBLE);
        assertEquals(cloud.getString(R.string.vrc_play_end), text(cloud, R.id.status_text));
    }

    @Test
    @Config(shadows = ShadowRgb565Bitmap.class)
    public void fromLiveViewReusesItsConnection() {
        device("{}");
        // Opens live view on the device, which holds its own connection.
        ActivityController<LivePlayerActivity> live = LiveRun.watch();

        live.get().findViewById(R.id.video_histroy).performClick();
        // The start of the recordings screen is polled since it may not come at once; peek leaves
        // the intent in place for the next line.
        TestSupport.waitFor("the recordings screen", () -> shadowOf(live.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(live.get()).getNextStartedActivity();
        // Live view is paused and stopped before the recordings screen is built, as when leaving
        // it for real.
        live.pause().stop();
        screen = Robolectric.buildActivity(CloudVideoActivity.class, intent).setup();
        cloud = screen.get();
        TestSupport.waitFor("the newest file playing", () -> files().size() == 2 && seek().getMax() == 400);
        // The same DoorBell as App.doorBell means live view's connection was kept, not opened
        // anew.
        assertSame(App.doorBell, ((CloudPlayer) cloud.findViewById(R.id.cloud_player)).getDoorBell());

        // a recording still running on the way back to live view is saved
        grantStorage();
        recordThreeSeconds();
        // The back button is pressed while the recording still runs.
        click(cloud, R.id.return_back);
        screen.pause().stop().destroy();
        // One MediaStore insert shows the running recording was saved on the way out.
        assertEquals(1, savedVideos());
    }

    @Test
    public void fromAMessagePlaysItsRecordingAndAgain() {
        device("{}");
        // Both times are 20231230080000, the start of file 080000 on that day, so the message
        // points at that 5 s file.
        DeviceDbManager.getInstance().savePushMessage(new PushMessage(null,
                DeviceDbManager.getInstance().getDeviceByCode(DID).id, "Motion detection", "20231230080000", "20231230080000"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the message page from the drawer; its list appears only once the page is shown,
        // hence the null check.
        TestSupport.tapDrawer(main, R.id.nav_message);
        TestSupport.waitFor("the message", () -> main.findViewById(R.id.message_list) != null
                && ((RecyclerView) main.findViewById(R.id.message_list)).getChildCount() > 0);
        ((RecyclerView) main.findViewById(R.id.message_list)).getChildAt(0).findViewById(R.id.message_video_play).performClick();
        cloud = Robolectric.buildActivity(CloudVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // A max of 5 shows the message's own file is the one playing.
        TestSupport.waitFor("its recording playing", () -> seek().getMax() == 5);
        View again = cloud.findViewById(R.id.cloud_message_play);
        // At the end of the file the play-again button shows.
        TestSupport.waitFor("the play button at the end", () -> again.getVisibility() == View.VISIBLE);
        again.performClick();
        // It hides as soon as it is tapped, before playback ends again.
        assertEquals(View.GONE, again.getVisibility());
        TestSupport.waitFor("its end again", () -> again.getVisibility() == View.VISIBLE);
    }

    @Test
    public void noSdCardGivesItsMessage() {
        // sd_total of 0 describes a device with no SD card.
        device("{\"sd_total\":0}");
        openFromDeviceList();
        assertEquals(cloud.getString(R.string.no_sdCard), awaitMessage());
        // Confirming the message closes the screen.
        confirm();
        assertTrue(cloud.isFinishing());
    }

    @Test
    public void anOfflineDeviceConnectsOnContinueOnceOnline() {
        device("{}");
        // The device starts offline, so the first connect fails.
        NativePlayer.getDevice(DID).online = false;
        openFromDeviceList();
        View again = cloud.findViewById(R.id.btn_play_continue);
        TestSupport.waitFor("the failure", () -> again.getVisibility() == View.VISIBLE);
        // endsWith, as the status text may start with other words before the failure.
        assertTrue(text(cloud, R.id.status_text).endsWith(cloud.getString(R.string.device_connect_failed)));

        // Once online, the continue button retries and the files load.
        NativePlayer.setOnline(DID, true);
        click(again);
        TestSupport.waitFor("the files", () -> files().size() == 2 && seek().getMax() == 400);
    }

    @Test
    public void anotherPhoneWatchingLiveGivesItsMessage() {
        device("{}");
        // A second DoorBell connects and starts live video first, so the device is already in use
        // when the screen opens.
        DoorBell other = new DoorBell(1);
        other.mDevice = DeviceDbManager.getInstance().getDeviceByCode(DID);
        other.connect();
        // The video is only started after the connection is up.
        TestSupport.waitFor("the other phone", other::isConnected);
        other.startVideo();
        openFromDeviceList();
        assertEquals(cloud.getString(R.string.live_error_many_prople), awaitMessage());
    }

    @Test
    public void olderDevicesListTheirDaysWithoutYears() {
        // function_flag of 0 makes the device list its days without years.
        device("{\"function_flag\":0}");
        openFromDeviceList();
        TestSupport.waitFor("the latest day's files", () -> files().size() == 2 && seek().getMax() == 400);
        // The newest day is still found without years.
        assertEquals("2024 - 01 - 05", text(cloud, R.id.file_date));
        // the days of each year are filed under their own year
        cloud.findViewById(R.id.file_date).performClick();
        View calendar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // December 2023 must still be marked under 2023, not under January 2024's year.
        calendar.findViewById(R.id.arrow_left).performClick();
        TestSupport.waitFor("December 2023", () -> markedDays(calendar).equals(Arrays.asList("30")));
        assertEquals("2023-12", ((TextView) calendar.findViewById(R.id.calendar_text)).getText().toString());
    }

    @Test
    public void theRecordButtonSavesThePlayingRecording() {
        device("{}");
        grantStorage();
        openFromDeviceList();
        TestSupport.waitFor("the first file playing", () -> seek().getMax() == 400);
        TextView record = cloud.findViewById(R.id.cloud_recoder);
        // Saved videos go to a folder named after the app on external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), cloud.getString(R.string.app_name));
        ShadowContentResolver media = shadowOf(cloud.getContentResolver());

        // under three seconds: dropped; started right after a seek, the bar still follows playback
        seekTo(100);
        // Recording starts and the button turns into save.
        click(record);
        assertEquals(cloud.getString(R.string.save), record.getText().toString());
        // Progress passing 101 shows the bar kept following playback from second 100 with
        // recording on.
        TestSupport.waitFor("progress after the seek", () -> seek().getProgress() > 101);
        // Stopping before three seconds gives a toast and writes no file.
        click(record);
        assertEquals(cloud.getString(R.string.rec_time_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, folder.listFiles().length);

        recordThreeSeconds();
        click(record);
        // After a save the button reads record again.
        assertEquals(cloud.getString(R.string.liveplayer_record), record.getText().toString());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        // The saved file is registered with MediaStore under its own path.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media.getInsertStatements().get(0).getUri());
        assertEquals(saved[0].getPath(), media.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));

        // one still running when the screen closes is saved too
        recordThreeSeconds();
        screen.pause().stop().destroy();
        // The second insert comes from destroying the screen while recording.
        assertEquals(2, savedVideos());
    }

    @Test
    public void theFolderListMarksTheTappedFolder() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        // The list is mutable since the adapter is given it directly.
        CloudFolderAdapter_copy folders = new CloudFolderAdapter_copy(new ArrayList<>(Arrays.asList("20240105", "20231230")), list);
        List<Integer> tapped = new ArrayList<>();
        // Records every tapped position so the test can see how many taps arrived and where.
        folders.setOnItemClickListener(tapped::add);
        list.setAdapter(folders);
        // Without layout no rows exist to read.
        lay(list);
        assertEquals(2, list.getChildCount());
        // Rows keep the order of the list they were given.
        assertEquals("20231230", ((TextView) list.getChildAt(1).findViewById(R.id.folder_name)).getText().toString());

        list.getChildAt(1).performClick();
        // The tap marks rows only when they are bound again, so the list is laid out anew.
        lay(list);
        assertEquals(Arrays.asList(1), tapped);
        // Only the tapped row shows the check; the other is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.list_choose).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.list_choose).getVisibility());
    }
}
