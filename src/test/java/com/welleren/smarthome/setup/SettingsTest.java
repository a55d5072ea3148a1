package com.welleren.smarthome.setup;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.Switch;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.mian.cloud.CloudVideoActivity;
import com.welleren.smarthome.push.PushNotificationHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String DID = "AAA-123456-TOSEE";

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    /** The app started afresh, on its settings page. */
    private static MainActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_set, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Switch pushSwitch(MainActivity main) {
        return main.findViewById(R.id.setup_push_message);
    }

    private static Switch remindSwitch(MainActivity main) {
        return main.findViewById(R.id.setup_mobile_network_remind);
    }

    private static Device saveDevice() {
        Device device = new Device();
        device.devCode = DID;
        device.devNickName = "Door";
        device.devType = 1;
        device.sid = -1L;
        DeviceDbManager.getInstance().saveDevice(device);
        return DeviceDbManager.getInstance().getDeviceByCode(DID);
    }

    @Test
    public void bothSwitchesKeepTheirStateAcrossRestarts() {
        MainActivity main = openSettings();
        assertTrue(pushSwitch(main).isChecked());
        assertTrue(remindSwitch(main).isChecked());
        pushSwitch(main).performClick();
        remindSwitch(main).performClick();

        main = openSettings();
        assertFalse(pushSwitch(main).isChecked());
        assertFalse(remindSwitch(main).isChecked());
        remindSwitch(main).performClick();

        main = openSettings();
        assertFalse(pushSwitch(main).isChecked());
        assertTrue(remindSwitch(main).isChecked());
    }

    @Test
    public void thePushSwitchDecidesWhetherAMessageShowsANotification() {
        saveDevice();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        PushNotificationHandler.handleReceivedMessage("{\"id\":\"" + DID + "\",\"mode\":2,\"ts\":1704449700,\"recid\":\"\"}", "fcm");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        pushSwitch(openSettings()).performClick();
        PushNotificationHandler.handleReceivedMessage("{\"id\":\"" + DID + "\",\"mode\":2,\"ts\":1704449760,\"recid\":\"\"}", "fcm");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(2, DeviceDbManager.getInstance().getPushMessages(0).size());
    }

    private static String recordingsStatus(Device device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudVideoActivity.class).putExtra("DEVICE", device);
        CloudVideoActivity cloud = Robolectric.buildActivity(CloudVideoActivity.class, intent).setup().get();
        return ((TextView) cloud.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void theReminderDecidesWhetherRecordingsAskBeforeUsingMobileData() {
        Device device = saveDevice();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        String warning = RuntimeEnvironment.getApplication().getString(R.string.player_network_warning);
        assertEquals(warning, recordingsStatus(device));

        remindSwitch(openSettings()).performClick();
        assertNotEquals(warning, recordingsStatus(device));
    }
}
