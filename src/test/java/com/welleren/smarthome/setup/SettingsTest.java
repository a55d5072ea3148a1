/*
 * Robolectric tests of two switches on the settings page reached through the drawer: push messages
 * and the mobile-network reminder. Both start checked and each click flips one. openSettings
 * builds a fresh MainActivity, so reopening shows what was persisted. The push switch is tested by
 * calling PushNotificationHandler.handleReceivedMessage directly: messages are stored either way
 * but notified only while the switch is on. The reminder is tested by CloudVideoActivity's status
 * text on a mobile network.
 */
package com.welleren.smarthome.setup;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Switch;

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
        // A new activity each call, so a switch read afterwards shows the kept state, not an
        // earlier view's.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.tapDrawer(main, R.id.nav_set);
        return main;
    }

    private static Switch pushSwitch(MainActivity main) {
        return main.findViewById(R.id.setup_push_message);
    }

    private static Switch remindSwitch(MainActivity main) {
        return main.findViewById(R.id.setup_mobile_network_remind);
    }

    @Test
    public void bothSwitchesKeepTheirStateAcrossRestarts() {
        MainActivity main = openSettings();
        assertTrue(pushSwitch(main).isChecked());
        assertTrue(remindSwitch(main).isChecked());
        // Both are turned off here, then only the reminder is turned back on, showing that each
        // switch keeps its own value.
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
        TestSupport.saveDevice(DID, "Door", 1, -1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // ts 1704449700 and the later 1704449760 differ by 60 seconds, so the second message is
        // new and not a repeat.
        PushNotificationHandler.handleReceivedMessage("{\"id\":\"" + DID + "\",\"mode\":2,\"ts\":1704449700,\"recid\":\"\"}", "fcm");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // The switch is turned off on a fresh settings page. The handler call that follows must
        // see the new setting.
        pushSwitch(openSettings()).performClick();
        PushNotificationHandler.handleReceivedMessage("{\"id\":\"" + DID + "\",\"mode\":2,\"ts\":1704449760,\"recid\":\"\"}", "fcm");
        // Still one notification but two rows, so with the switch off the message is stored
        // without a notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(2, DeviceDbManager.getInstance().getPushMessages(0).size());
    }

    private static String recordingsStatus(Device device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudVideoActivity.class).putExtra("DEVICE", device);
        // The device goes in as the DEVICE extra, and only status_text is read back.
        CloudVideoActivity cloud = Robolectric.buildActivity(CloudVideoActivity.class, intent).setup().get();
        return TestSupport.text(cloud, R.id.status_text);
    }

    @Test
    public void theReminderDecidesWhetherRecordingsAskBeforeUsingMobileData() {
        Device device = TestSupport.saveDevice(DID, "Door", 1, -1);
        // The active network is made mobile before any recordings page opens.
        TestSupport.onNetwork(ConnectivityManager.TYPE_MOBILE);
        String warning = RuntimeEnvironment.getApplication().getString(R.string.player_network_warning);
        assertEquals(warning, recordingsStatus(device));

        remindSwitch(openSettings()).performClick();
        // With the reminder off, the status is anything but the warning.
        assertNotEquals(warning, recordingsStatus(device));
    }
}
