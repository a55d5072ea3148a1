/*
 * Checks the live view's state icons against the status object NativePlayer keeps for the bell:
 * signal, battery, the upgrade dot and toast, and the memory card prompt. The first test changes
 * that status while the activity goes from pause to resume, expects the icons to follow, and then
 * answers the card prompt. The second checks the battery percentage of an HA20 bell. setUp only
 * resets the process and goes on Wi-Fi, because each test sets its own status through devices.
 */
package com.welleren.smarthome.mian.live;

import android.view.View;
import android.widget.ImageView;

import com.bellaLio.NativePlayer;
import com.welleren.smarthome.R;
import com.welleren.smarthome.ShadowRgb565Bitmap;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.util.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.welleren.smarthome.TestSupport.confirm;
import static com.welleren.smarthome.TestSupport.dialogMessage;
import static com.welleren.smarthome.mian.live.LiveRun.DID;
import static com.welleren.smarthome.mian.live.LiveRun.devices;
import static com.welleren.smarthome.mian.live.LiveRun.icon;
import static com.welleren.smarthome.mian.live.LiveRun.watch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the Wi-Fi, battery, upgrade and memory card state the bell reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRgb565Bitmap.class)
public class StatusIconsTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        TestSupport.onWifi();
    }

    @After
    public void tearDown() {
        NativePlayer.load("{}");
    }

    private static int signal(LivePlayerActivity live) {
        // The signal icon is the view's background, not an image drawable, so it is read from the
        // background's shadow.
        return shadowOf(live.findViewById(R.id.wifi_signal_status).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheBellsStateAsItChanges() throws Exception {
        // in the phone's time zone, normal power, nothing to install
        devices(",\"status\":{\"tz\":\"" + DeviceUtils.getTimeZone() + "\",\"rssi\":-60}", null);
        ActivityController<LivePlayerActivity> controller = watch();
        LivePlayerActivity live = controller.get();
        TestSupport.waitFor("signal", () -> live.findViewById(R.id.wifi_signal_status).getVisibility() == View.VISIBLE);
        // An rssi of -60 must show four bars; the -90 set later must show one.
        assertEquals(R.drawable.signal_4, signal(live));
        assertEquals(View.GONE, live.findViewById(R.id.low_power_status).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.red_point).getVisibility());

        // the bell changes while the app is in the background
        NativePlayer.getDevice(DID).st.put("rssi", -90).put("battery", 2).put("upg_ver", "V1.0.DB01.0002").put("sd_stat", 1);
        // The icons are only expected to change after this full stop-and-restart cycle, so the
        // status is read again on return.
        controller.pause().stop().restart().start().resume();
        TestSupport.waitFor("weak signal", () -> signal(live) == R.drawable.signal_1);
        // Battery 2 shows the 20 percent icon.
        assertEquals(R.drawable.battery_20, icon(live.findViewById(R.id.low_power_status)));
        assertEquals(View.VISIBLE, live.findViewById(R.id.red_point).getVisibility());
        assertEquals(live.getString(R.string.device_need_upgrade), ShadowToast.getTextOfLatestToast());

        // the memory card prompt formats the card
        assertEquals(live.getString(R.string.sdcard_statu_error), dialogMessage());
        // sd_used is set before confirming so the test can see the format clear it to 0.
        NativePlayer.getDevice(DID).st.put("sd_used", 500);
        confirm();
        assertEquals(live.getString(R.string.dev_setup_format_sdcard_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(0, NativePlayer.getDevice(DID).st.optInt("sd_used"));
    }

    @Test
    public void readsThePackedBatteryOfAnHa20Bell() {
        // The HA20 version string decides how percent is read; 80 must show the 80 percent icon.
        devices(",\"status\":{\"sw_ver\":\"V1.0.HA20.0001\",\"percent\":80}", null);
        LivePlayerActivity live = watch().get();
        ImageView battery = live.findViewById(R.id.low_power_status);
        TestSupport.waitFor("battery", () -> battery.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.battery_80, icon(battery));
    }
}
