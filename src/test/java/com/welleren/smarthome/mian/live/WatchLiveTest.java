/*
 * Opens a bell's live view from the device list and checks what happens around it. The cases are a
 * normal session and leaving it, waking a bell that sits behind a relay, the status messages for
 * refused connections, and reconnecting after the bell drops. Each test configures NativePlayer
 * with devices before the list opens. Recorder listens on the default EventBus for device records,
 * so the test can check the order of events during a reconnect.
 */
package com.welleren.smarthome.mian.live;

import android.view.View;

import com.bellaLio.DoorBell;
import com.bellaLio.NativePlayer;
import com.welleren.smarthome.R;
import com.welleren.smarthome.ShadowRgb565Bitmap;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.mian.live.player.LivePlayer;
import com.welleren.smarthome.model.DeviceRecord;
import com.welleren.smarthome.util.PrefsUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.TestSupport.text;
import static com.welleren.smarthome.mian.live.LiveRun.DID;
import static com.welleren.smarthome.mian.live.LiveRun.devices;
import static com.welleren.smarthome.mian.live.LiveRun.main;
import static com.welleren.smarthome.mian.live.LiveRun.tap;
import static com.welleren.smarthome.mian.live.LiveRun.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1: watching a door bell live, from a tap on its picture in the device list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRgb565Bitmap.class)
public class WatchLiveTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        TestSupport.onWifi();
    }

    /** Ends the stand-in's sessions, so no stream of this test posts into the next one. */
    @After
    public void tearDown() {
        NativePlayer.load("{}");
    }

    private static String status(LivePlayerActivity live) {
        return text(live, R.id.live_status_text);
    }

    @Test
    public void watchesTheBellAndLeaves() {
        devices(",\"kbps\":96", null);
        LivePlayerActivity live = watch().get();
        // The rate shows the configured kbps with one decimal, so 96 reads "96.0 K/s".
        assertEquals("96.0 K/s", text(live, R.id.kbps));
        assertEquals(View.GONE, live.findViewById(R.id.live_loading_img).getVisibility());
        assertEquals(live.getString(R.string.live), text(live, R.id.live_remind));
        assertTrue(live.findViewById(R.id.iv_snap).isEnabled());

        LivePlayer player = live.findViewById(R.id.player_1);
        // The bell object is kept before leaving, so its state can still be checked after the
        // player lets go of it.
        DoorBell doorBell = player.getDoorBell();
        // Back must finish the activity, disconnect the bell and clear the player's reference to
        // it.
        live.findViewById(R.id.return_back).performClick();
        assertTrue(live.isFinishing());
        assertFalse(doorBell.isConnected());
        assertNull(player.getDoorBell());
        // the native player is freed: its handle answers for no device
        assertEquals(0, doorBell.getVideoWidth());
    }

    @Test
    public void wakesABellBehindItsRelay() {
        // The bell starts offline and is listed only as a sub-device of the relay, so its picture
        // appears once the relay's arrow opens it.
        devices(",\"online\":false", ",\"sub_devices\":[{\"did\":\"" + DID + "\",\"type\":1,\"status\":1}]");
        MainActivity main = main();
        main.findViewById(R.id.relay_arrow).performClick();
        LivePlayerActivity live = tap(main, R.id.sub_device_image).get();
        // With no kbps in the bell entry, the rate shown is 120.0 K/s.
        TestSupport.waitFor("live", () -> text(live, R.id.kbps).equals("120.0 K/s"));
        // Opening the live view must have brought the bell online.
        assertTrue(NativePlayer.getDevice(DID).online);
    }

    @Test
    public void refusedConnectionsShowTheirMessage() {
        devices(",\"online\":false", null);
        LivePlayerActivity offline = tap(main(), R.id.device_image).get();
        // Only the end of the status is fixed; whatever comes before the message is not checked.
        TestSupport.waitFor("offline", () -> status(offline).endsWith(offline.getString(R.string.device_connect_failed)));
        assertEquals(offline.getString(R.string.player_continue), text(offline, R.id.btn_live_play_continue));
        // Each case closes its live view before the next devices call sets up a new bell.
        click(offline.findViewById(R.id.return_back));

        // a user the bell does not know, with a share code it never issued
        devices(",\"users\":[{\"name\":\"admin\",\"user_id\":\"owner\"}]", null);
        PrefsUtil.putString(DID, "{\"name\":\"bob\",\"code\":\"000000\"}");
        LivePlayerActivity shared = tap(main(), R.id.device_image).get();
        // Here the status must equal the whole string: a code, two spaces and the verification
        // error.
        TestSupport.waitFor("share code", () -> status(shared).equals("123456-107A  " + shared.getString(R.string.verift_error)));
        click(shared.findViewById(R.id.return_back));

        // one client at most, and another phone is watching
        devices(",\"max_clients\":1", null);
        // The other phone logs in first and takes the only client slot, so this phone's connect is
        // refused.
        LiveRun.otherPhone();
        LivePlayerActivity full = tap(main(), R.id.device_image).get();
        TestSupport.waitFor("too many", () -> status(full).endsWith(full.getString(R.string.login_max_error)));
    }

    /** The connect results (type 1) and broken sessions (type 13) the app hears of, as "type:level". */
    public static class Recorder {
        /**
         * Kept in arrival order, so index 0 is the first matching event.
         */
        final List<String> seen = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(DeviceRecord r) {
            // Other record types are dropped, so the reconnect order can be read from index 0.
            if (r.type == 13 || r.type == 1) seen.add(r.type + ":" + r.level);
        }
    }

    @Test
    public void reconnectsABrokenSession() {
        devices("", null);
        LivePlayerActivity live = watch().get();
        Recorder recorder = new Recorder();
        // Registered after the live view is open, so the first connect result is missed and only
        // the drop and the reconnect are seen.
        EventBus.getDefault().register(recorder);
        // Going offline and straight back must give a broken-session record at level 0 first, then
        // a connect result at level 1.
        NativePlayer.setOnline(DID, false);
        NativePlayer.setOnline(DID, true);
        TestSupport.waitFor("reconnected", () -> recorder.seen.contains("1:1"));
        assertEquals("13:0", recorder.seen.get(0));
        // The loading image hides again once frames resume.
        TestSupport.waitFor("playing again", () -> live.findViewById(R.id.live_loading_img).getVisibility() == View.GONE);
    }
}
