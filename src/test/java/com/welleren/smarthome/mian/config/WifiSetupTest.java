package com.welleren.smarthome.mian.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dps.ppcs_api.DPS_API;
import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.util.DeviceUtils;
import com.welleren.smarthome.util.PrefsUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;

import standin.HotspotDevice;

import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    private static final String DID = "CFG-123456-TOSEE";
    /**
     * Replaced by tests that need a device with other settings; closed after every test.
     */
    private HotspotDevice device;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcess();
        // Serves two networks, "home" and "guest", as the device's Wi-Fi list.
        device = new HotspotDevice(0, Arrays.asList("home", "guest"), 0, DID, 1, 0);
        // The app reaches the device through these two preferences, so they must point at the
        // local one.
        PrefsUtil.putString(DeviceUtils.KEY_DEVICE_HOST, "127.0.0.1");
        PrefsUtil.putString(DeviceUtils.KEY_DEVICE_PORT, String.valueOf(device.getPort()));
        Application app = RuntimeEnvironment.getApplication();
        // Location permission is granted up front so the screens get past any permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Starts off any network; tests join the hotspot themselves.
        joinWifi(null);
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    /** The phone on that Wi-Fi network; null: on no network. */
    private static void joinWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network when an SSID is given, no active network for null.
        shadowOf(cm).setActiveNetworkInfo(ssid == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // UNKNOWN_SSID is what the WifiManager reports when the phone is on no network.
        shadowOf(info).setSSID(ssid == null ? WifiManager.UNKNOWN_SSID : ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Takes the intent the screen just started; it is consumed, so each start can be followed
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails here if the flow went to another screen than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void addsADeviceThroughItsHotspot() throws Exception {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // The add button opens a popup menu with two items; the first starts the setup.
        click(main.findViewById(R.id.tool_add));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView items = menu.getContentView().findViewById(R.id.trm_recyclerview);
        TestSupport.waitFor("the + menu", () -> items.getChildCount() == 2);
        click(items.getChildAt(0));
        ConfigActivity_1 c1 = next(main, ConfigActivity_1.class).get();
        click(c1.findViewById(R.id.config_1_btn));

        // not on the hotspot yet: the button leads to the Wi-Fi settings; back on the hotspot it goes on
        ActivityController<ConfigActivity_2> c2 = next(c1, ConfigActivity_2.class);
        TextView status = c2.get().findViewById(R.id.config_2_status);
        click(c2.get().findViewById(R.id.config_2_btn));
        // The button sends the phone to the system Wi-Fi settings while it is not on the hotspot.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(c2.get()).getNextStartedActivity().getAction());
        // Coming back from the settings makes the screen check the network again; still on none,
        // it reports failure.
        c2.pause().stop().restart().start().resume();
        assertEquals(c2.get().getString(R.string.connect_fail), status.getText().toString());
        // An SSID of the device's hotspot form lets the check pass on the next return.
        joinWifi("Welleren_Home_123456");
        c2.pause().stop().restart().start().resume();
        assertEquals(c2.get().getString(R.string.connect_success), status.getText().toString());
        // Once connected, the same button goes on to the next screen.
        click(c2.get().findViewById(R.id.config_2_btn));

        // the device's Wi-Fi list; a network picked, a short password refused
        ConfigActivity_3 c3 = next(c2.get(), ConfigActivity_3.class).get();
        RecyclerView wifiList = c3.findViewById(R.id.config_3_recycle);
        // Both networks the device serves show up; row 1 is "guest".
        TestSupport.waitFor("the device's Wi-Fi list", () -> wifiList.getChildCount() == 2);
        assertEquals("guest", ((TextView) wifiList.getChildAt(1).findViewById(R.id.folder_name)).getText().toString());
        click(wifiList.getChildAt(1));
        ((EditText) c3.findViewById(R.id.wifi_password)).setText("short12");
        // A seven-character password keeps the button off; the ten-character one turns it on.
        assertFalse(c3.findViewById(R.id.config_3_btn).isEnabled());
        ((EditText) c3.findViewById(R.id.wifi_password)).setText("guest-pass");
        assertTrue(c3.findViewById(R.id.config_3_btn).isEnabled());
        click(c3.findViewById(R.id.config_3_btn));

        ConfigActivity_4 c4 = next(c3, ConfigActivity_4.class).get();
        ((EditText) c4.findViewById(R.id.dev_password)).setText("123456");
        click(c4.findViewById(R.id.config_4_btn));
        // The next screen starts only after the device has answered.
        TestSupport.waitFor("the device's answer", () -> shadowOf(c4).peekNextStartedActivity() != null);
        // getConfig holds the JSON the device received, so the sent SSID, password and admin
        // password can be checked.
        JSONObject sent = new JSONObject(device.getConfig());
        assertEquals("guest", sent.getString("ssid"));
        assertEquals("guest-pass", sent.getString("pwd"));
        assertEquals("123456", sent.getString("admin_pwd"));

        ConfigActivity_5 c5 = next(c4, ConfigActivity_5.class).get();
        ((EditText) c5.findViewById(R.id.dev_nickName)).setText("Porch");
        click(c5.findViewById(R.id.config_5_btn));
        Device saved = DeviceDbManager.getInstance().getDeviceByCode(DID);
        assertEquals("Porch", saved.devNickName);
        // The device is saved with a sid of -1.
        assertEquals(-1L, (long) saved.sid);
        // Unsubscribing returns 0 once the new device's push subscription exists.
        TestSupport.waitFor("the push subscription", () -> DPS_API.DPS_UnSubscribe(DID, 0) == 0);

        // back on the home screen the new device is listed
        assertEquals(MainActivity.class.getName(), shadowOf(c5).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming the home screen makes it load the list again.
        mainController.pause().resume();
        RecyclerView list = main.findViewById(R.id.rv_device_list);
        TestSupport.waitFor("the new device in the list", () -> list.getChildCount() == 1);
        assertEquals("Porch", ((TextView) list.getChildAt(0).findViewById(R.id.device_text)).getText().toString());
        // The second screen was left open across the flow and is closed here.
        c2.pause().stop().destroy();
    }

    @Test
    public void aDeviceOutOfReachLeavesATypedNetworkAndNoDevice() throws Exception {
        // With the device closed, nothing answers on the port.
        device.close();
        joinWifi("Welleren_Home_123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigActivity_3.class).putExtra("SSID", "home");
        ConfigActivity_3 c3 = Robolectric.buildActivity(ConfigActivity_3.class, intent).setup().get();
        EditText ssid = c3.findViewById(R.id.wifi_ssid);
        // Without a list from the device, the screen falls back to typing the SSID.
        TestSupport.waitFor("manual entry", () -> ssid.getVisibility() == View.VISIBLE);
        // Manual entry is filled in from the SSID extra.
        assertEquals("home", ssid.getText().toString());
        assertEquals(View.GONE, c3.findViewById(R.id.config_3_recycle).getVisibility());
        // A non-ASCII name checks that the SSID passes to the next screen unchanged.
        ssid.setText("我的家");
        ((EditText) c3.findViewById(R.id.wifi_password)).setText("home-pass");
        click(c3.findViewById(R.id.config_3_btn));

        ConfigActivity_4 c4 = next(c3, ConfigActivity_4.class).get();
        assertEquals("我的家", c4.getIntent().getStringExtra("SSID"));
        // No device password yet: a toast asks for it and nothing is sent.
        click(c4.findViewById(R.id.config_4_btn));
        assertEquals(c4.getString(R.string.device_pwd), ShadowToast.getTextOfLatestToast());
        ((EditText) c4.findViewById(R.id.dev_password)).setText("123456");
        click(c4.findViewById(R.id.config_4_btn));
        // A failed send still moves on to the result screen.
        TestSupport.waitFor("the failure", () -> shadowOf(c4).peekNextStartedActivity() != null);
        ConfigActivity_5 c5 = next(c4, ConfigActivity_5.class).get();
        // The result screen shows the failure text.
        assertEquals(c5.getString(R.string.connect_tip_fail), text(c5, R.id.config_5_result));
        // back from the failure the setup can be sent again
        assertTrue(c4.findViewById(R.id.config_4_btn).isEnabled());
        // Finishing after a failure saves no device.
        click(c5.findViewById(R.id.config_5_btn));
        assertEquals(0, DeviceDbManager.getInstance().getAllUnboundDevices().size());

        // a device whose code is not of three parts is a failure too: nothing is kept
        Intent odd = new Intent(c4, ConfigActivity_5.class).putExtra("DEVICE", TestSupport.device("CFG123456", "", 1, -1));
        // The code CFG123456 has no dashes, so the result screen treats it as a failure.
        ConfigActivity_5 oddC5 = Robolectric.buildActivity(ConfigActivity_5.class, odd).setup().get();
        assertEquals(c5.getString(R.string.connect_tip_fail), text(oddC5, R.id.config_5_result));
        click(oddC5.findViewById(R.id.config_5_btn));
        // Still no device is saved.
        assertEquals(0, DeviceDbManager.getInstance().getAllUnboundDevices().size());
    }

    @Test
    public void apModeTakesOnlyItsOwnPassword() throws Exception {
        device.close();
        // Differs from setUp's device only in its third argument, which makes the AP choice
        // appear.
        device = new HotspotDevice(0, Arrays.asList("home"), 1, DID, 1, 0);
        // The new device listens on its own port, so the preference is updated.
        PrefsUtil.putString(DeviceUtils.KEY_DEVICE_PORT, String.valueOf(device.getPort()));
        joinWifi("Welleren_Home_123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigActivity_3.class).putExtra("SSID", "home");
        ConfigActivity_3 c3 = Robolectric.buildActivity(ConfigActivity_3.class, intent).setup().get();
        View ap = c3.findViewById(R.id.config_3_ap);
        TestSupport.waitFor("the AP choice", () -> ap.getVisibility() == View.VISIBLE);
        ((EditText) c3.findViewById(R.id.wifi_password)).setText("home-pass");
        click(ap);
        // Choosing AP turns the button off even with a Wi-Fi password typed; only the AP password
        // turns it on.
        assertFalse(c3.findViewById(R.id.config_3_btn).isEnabled());
        ((EditText) c3.findViewById(R.id.ap_password)).setText("ap-pass-1");
        assertTrue(c3.findViewById(R.id.config_3_btn).isEnabled());
        // Drops the device connection the screen opened.
        DeviceUtils.disconnect();
    }

    @Test
    public void aScreenGoneWhileTheDeviceIsSilentStopsAskingIt() throws Exception {
        // Port 0 gets a free port; connections to it are queued but never answered, so the device
        // stays silent.
        try (ServerSocket silent = new ServerSocket(0)) {
            PrefsUtil.putString(DeviceUtils.KEY_DEVICE_PORT, String.valueOf(silent.getLocalPort()));
            joinWifi("Welleren_Home_123456");
            ActivityController<ConfigActivity_3> c3 = Robolectric.buildActivity(ConfigActivity_3.class).setup();
            // scanThread is private, so it is read by reflection to watch the thread that waits
            // for the device.
            Field field = ConfigActivity_3.class.getDeclaredField("scanThread");
            field.setAccessible(true);
            Thread scan = (Thread) field.get(c3.get());
            // turned away (e.g. rotated) while waiting for the device's list: no more requests
            c3.pause().stop().destroy();
            // Waits up to 8000 ms; the thread must have ended by then, showing the closed screen
            // stops asking.
            scan.join(8000);
            assertFalse(scan.isAlive());
        } finally {
            // Runs in finally so the connection is dropped even when an assertion fails.
            DeviceUtils.disconnect();
        }
    }
}
