/*
 * Exercises the relay settings screen against one simulated relay that setUp configures with
 * status versions and two known networks, and stores locally as Hall. Tests open the screen from
 * the device list and answer the admin password prompt. They then check the fields filled from the
 * device, the time-zone and firmware pushes, Wi-Fi switching through RelaySwitchWifiActivity, and
 * the refusals. onRelay reads what the device reports and stored reads the local database row, so
 * each change is checked on the device, on screen and in storage.
 */
package com.welleren.smarthome.mian.relay;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.bellaLio.NativePlayer;
import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.util.DeviceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.welleren.smarthome.TestSupport.answerPrompt;
import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.TestSupport.confirm;
import static com.welleren.smarthome.TestSupport.dialogMessage;
import static com.welleren.smarthome.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the relay's settings, from its settings button in the device list. */
@RunWith(RobolectricTestRunner.class)
public class RelaySettingsTest {
    private static final String RELAY = "RLY-000001-TOSEE";
    /**
     * Kept so a test can drive the settings screen's lifecycle (pause, stop, restart) after
     * openSettings built it.
     */
    private ActivityController<RelaySetUpActivity> relay;

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        // The relay reports mcu_ver M2 and offers upg_ver 0002, which is the version the upgrade
        // installs. It knows two networks, home and guest, each with its password.
        NativePlayer.load("{\"tick_ms\":50,\"devices\":[{\"did\":\"" + RELAY + "\",\"type\":3,\"admin\":\"654321\","
                + "\"status\":{\"mcu_ver\":\"M2\",\"upg_ver\":\"V1.0.DB01.0002\"},"
                + "\"wifi_list\":[{\"ssid\":\"home\",\"pwd\":\"secret12\"},{\"ssid\":\"guest\",\"pwd\":\"welcome1\"}]}]}");
        TestSupport.saveDevice(RELAY, "Hall", 3, -1);
    }

    @After
    public void tearDown() {
        NativePlayer.load("{}");
    }

    /**
     * The JSON the tests read sw_ver, tz and ssid from, and into which a test writes battery to
     * change the device's answer.
     */
    private static JSONObject onRelay() {
        return NativePlayer.getDevice(RELAY).st;
    }

    private static Device stored() {
        return DeviceDbManager.getInstance().getDeviceByCode(RELAY);
    }

    /** Taps the relay's settings button in the device list. */
    private RelaySetUpActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(TestSupport.deviceList(main).getChildAt(0).findViewById(R.id.relay_set));
        // Replays the intent recorded on main. setup() runs the screen through resume, and callers
        // answer its password prompt right afterwards.
        relay = Robolectric.buildActivity(RelaySetUpActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return relay.get();
    }

    @Test
    public void settingsLogInShowTheRelaySyncItsTimeZoneAndUpgrade() {
        RelaySetUpActivity screen = openSettings();
        answerPrompt("654321");
        // Only the middle part of the DID is shown: "000001" from RLY-000001-TOSEE.
        assertEquals("000001", text(screen, R.id.tv_relay_did_num));
        assertEquals("M2", text(screen, R.id.tv_relay_mcu));
        // The screen shows 0001 while the relay offers 0002, so an upgrade is available.
        assertEquals("V1.0.DB01.0001", text(screen, R.id.tv_relay_FWVER));
        assertEquals("02:00:00:00:00:00", text(screen, R.id.tv_relay_mac));
        assertEquals("Hall", text(screen, R.id.tv_relay_nickName));
        assertEquals("home", text(screen, R.id.tv_switch_wifi));
        assertEquals("(RSSI -50)", text(screen, R.id.tv_relay_signal));
        assertEquals("UTC", text(screen, R.id.tv_time_zone));
        // The MAC read from the relay is also written into the stored device row.
        assertEquals("02:00:00:00:00:00", stored().macAddress);

        // Syncing replaces UTC with DeviceUtils.getTimeZone() on the relay, on screen and in
        // storage.
        click(screen, R.id.upgrade_time_zone);
        confirm();
        assertEquals(DeviceUtils.getTimeZone(), onRelay().optString("tz"));
        assertEquals(DeviceUtils.getTimeZone(), text(screen, R.id.tv_time_zone));
        assertEquals(DeviceUtils.getTimeZone(), stored().timeZone);

        click(screen, R.id.upgrade_relay_FWVER);
        confirm();
        assertEquals("V1.0.DB01.0002", onRelay().optString("sw_ver"));
        assertEquals("V1.0.DB01.0002", text(screen, R.id.tv_relay_FWVER));
        assertEquals("V1.0.DB01.0002", stored().softwareVersion);
        // A further confirm after the upgrade closes the settings screen.
        confirm();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wifiScreenListsTheRelaysNetworksAndSwitchesToTheChosenOne() {
        RelaySetUpActivity screen = openSettings();
        answerPrompt("654321");
        click(screen, R.id.tv_switch_wifi);
        RelaySwitchWifiActivity wifi = Robolectric.buildActivity(RelaySwitchWifiActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        // The settings screen goes to the background while the Wi-Fi screen covers it.
        relay.pause().stop();
        RecyclerView networks = wifi.findViewById(R.id.relay_recycle);
        // The relay's networks load asynchronously, hence the poll for both rows.
        TestSupport.waitFor("the relay's networks", () -> networks.getChildCount() == 2);
        // Row 1 is guest.
        click(networks.getChildAt(1));
        EditText password = wifi.findViewById(R.id.wifi_password);
        // With the 7-character "welcome" the button stays disabled. The 8-character "welcome1"
        // below enables it.
        password.setText("welcome");
        assertFalse(wifi.findViewById(R.id.relay_btn).isEnabled());
        password.setText("welcome1");
        click(wifi, R.id.relay_btn);
        assertEquals("guest", onRelay().optString("ssid"));
        assertEquals(wifi.getString(R.string.replace_wifi_success), dialogMessage());

        confirm();
        assertTrue(wifi.isFinishing());
        // Robolectric does not pass the result back on its own, so the Wi-Fi screen's result is
        // delivered by hand. The settings screen finishes on it as well.
        shadowOf(screen).receiveResult(wifi.getIntent(), shadowOf(wifi).getResultCode(), shadowOf(wifi).getResultIntent());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTypedNetworkNameReachesTheRelayAsTyped() throws Exception {
        // Adds a third network with a non-ASCII name to the relay's configuration before the
        // screen loads its list.
        NativePlayer.getDevice(RELAY).cfg.getJSONArray("wifi_list").put(new JSONObject().put("ssid", "我的家").put("pwd", "welcome2"));
        RelaySetUpActivity screen = openSettings();
        answerPrompt("654321");
        click(screen, R.id.tv_switch_wifi);
        RelaySwitchWifiActivity wifi = Robolectric.buildActivity(RelaySwitchWifiActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView networks = wifi.findViewById(R.id.relay_recycle);
        TestSupport.waitFor("the relay's networks", () -> networks.getChildCount() == 3);
        // relay_tips lets the name be typed by hand rather than picked from the list.
        click(wifi, R.id.relay_tips);
        ((EditText) wifi.findViewById(R.id.wifi_ssid)).setText("我的家");
        ((EditText) wifi.findViewById(R.id.wifi_password)).setText("welcome2");
        click(wifi, R.id.relay_btn);
        // The typed name arrives unchanged, with no character lost in transit.
        assertEquals("我的家", onRelay().optString("ssid"));
    }

    @Test
    public void wrongPasswordsAndRefusedChanges() throws Exception {
        RelaySetUpActivity screen = openSettings();
        answerPrompt("000000");
        // A wrong password shows connect_device_pwd_error as a toast and leaves the fields blank,
        // the MAC included.
        assertEquals(screen.getString(R.string.connect_device_pwd_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.tv_relay_mac));
        // back from the background the relay asks again
        relay.pause().stop().restart().resume();
        answerPrompt("654321");
        assertEquals("02:00:00:00:00:00", text(screen, R.id.tv_relay_mac));

        // a wrong Wi-Fi password
        click(screen, R.id.tv_switch_wifi);
        RelaySwitchWifiActivity wifi = Robolectric.buildActivity(RelaySwitchWifiActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView networks = wifi.findViewById(R.id.relay_recycle);
        TestSupport.waitFor("the relay's networks", () -> networks.getChildCount() == 2);
        ((EditText) wifi.findViewById(R.id.wifi_password)).setText("welcome1");
        click(wifi, R.id.relay_btn);
        assertEquals("home", onRelay().optString("ssid"));
        assertEquals(wifi.getString(R.string.replace_wifi_failed), dialogMessage());
        confirm();

        // an upgrade the relay refuses
        onRelay().put("battery", 2);
        click(screen, R.id.upgrade_relay_FWVER);
        confirm();
        assertEquals("V1.0.DB01.0001", onRelay().optString("sw_ver"));
        assertEquals(screen.getString(R.string.device_state_error), dialogMessage());
    }
}
