/*
 * Drives the device list through renaming one device and deleting it, and through deleting a relay
 * along with everything under it. Each test saves its devices straight into the database and
 * subscribes them to push. It then opens the list, taps the row controls and checks the database,
 * the stored preference, the adapter, the empty view and the push subscriptions.
 * assertUnsubscribed tells whether a subscription is gone by sending a later call down the same
 * push channel first.
 */
package com.welleren.smarthome.mian;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bellaLio.NativePlayer;
import com.dps.ppcs_api.DPS_API;
import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.bean.PushMessage;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.push.PushManager;
import com.welleren.smarthome.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.TestSupport.confirm;
import static com.welleren.smarthome.TestSupport.enter;
import static com.welleren.smarthome.TestSupport.saveDevice;
import static com.welleren.smarthome.mian.DeviceListTest.openList;
import static com.welleren.smarthome.mian.DeviceListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RenameAndDeleteTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    /** The push channel works in order: once a later subscription is in, the earlier calls have run. */
    static void assertUnsubscribed(String did) {
        // The marker's own code is never saved as a device, so it cannot clash with the codes
        // under test.
        Device marker = new Device();
        marker.devCode = "MARK-000000-TOSEE";
        PushManager.getInstance().subscribe(Collections.singletonList(marker), 0, false);
        // Unsubscribing the marker returns 0 only once its subscription has gone through, so it
        // waits out everything queued before it; the poll also removes the marker again.
        TestSupport.waitFor("the push channel", () -> DPS_API.DPS_UnSubscribe(marker.devCode, 0) == 0);
        // -1 from unsubscribing a code means no subscription was left for it.
        assertEquals(-1, DPS_API.DPS_UnSubscribe(did, 0));
    }

    @Test
    public void renamesAndDeletesADevice() {
        Device door = saveDevice("REN-123456-TOSEE", "Front door", 1, -1);
        PrefsUtil.putString(door.devCode, "c=ab12&d=x&n=tom&t=1");
        DPS_API.DPS_Subscribe(door.devCode, 0);
        RecyclerView list = openList();

        // Tapping the name starts the rename, and enter supplies the new one.
        click(list.getChildAt(0).findViewById(R.id.device_text));
        enter("Back door");
        // The rename must reach both the database and the row already on screen.
        assertEquals("Back door", DeviceDbManager.getInstance().getAllUnboundDevices().get(0).devNickName);
        assertEquals("Back door", text(list, 0, R.id.device_text));

        click(list.getChildAt(0).findViewById(R.id.device_delete));
        confirm();
        assertNull(DeviceDbManager.getInstance().getDeviceByCode(door.devCode));
        assertEquals("", PrefsUtil.getString(door.devCode));
        // The database is checked right after confirm, but the list may refresh later, so its
        // emptying is polled.
        TestSupport.waitFor("the list emptied", () -> list.getAdapter().getItemCount() == 0);
        // The empty view is a sibling of the list, found through the list's parent.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.main_no_data).getVisibility());
        assertUnsubscribed(door.devCode);
    }

    @Test
    public void aDeletedRelayTakesItsSubDevicesAndTheirMessages() {
        // The native player reports the relay with one sub-device, which is what lets the relay
        // row expand.
        NativePlayer.load("{\"devices\":[{\"did\":\"RLY-000009-TOSEE\",\"type\":3,\"sub_devices\":[{\"did\":\"DEL-222222-TOSEE\",\"type\":1,\"status\":1}]}]}");
        Device relay = saveDevice("RLY-000009-TOSEE", "Hall", 3, -1);
        // The bell is filed under the relay by passing relay.id where top-level devices get -1.
        Device bell = saveDevice("DEL-222222-TOSEE", "222222", 1, relay.id);
        DPS_API.DPS_Subscribe(bell.devCode, 0);
        // The message belongs to the bell, not the relay, so it is only removed if the delete
        // reaches sub-devices' messages.
        DeviceDbManager.getInstance().savePushMessage(new PushMessage(null, bell.id, "Ring", "", "20240105101500"));
        RecyclerView list = openList();
        click(list.getChildAt(0).findViewById(R.id.relay_arrow));
        // One row for the relay and one for its single sub-device give 2.
        TestSupport.waitFor("the relay expanded", () -> list.getAdapter().getItemCount() == 2);

        click(list.getChildAt(0).findViewById(R.id.relay_delete));
        confirm();
        TestSupport.waitFor("the list emptied", () -> list.getAdapter().getItemCount() == 0);
        assertNull(DeviceDbManager.getInstance().getDeviceByCode(relay.devCode));
        assertNull(DeviceDbManager.getInstance().getDeviceByCode(bell.devCode));
        // No push message may be left once the bell is gone.
        assertEquals(0, DeviceDbManager.getInstance().getPushMessages(0).size());
        assertUnsubscribed(bell.devCode);
    }
}
