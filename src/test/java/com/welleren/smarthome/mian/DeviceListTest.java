/*
 * Checks the device page: saved devices shown as rows, a relay's arrow expanding into the
 * sub-devices it reports, error rows when a relay cannot answer, row recycling in DeviceAdapter,
 * and reloads reaching the list only through the main thread. Each test describes what devices
 * report by passing JSON to NativePlayer.load before opening the list. DPS_UnSubscribe's return
 * shows whether a code was subscribed, 0 if it was and -1 if not, and the call itself removes that
 * subscription.
 */
package com.welleren.smarthome.mian;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import com.bellaLio.NativePlayer;
import com.dps.ppcs_api.DPS_API;
import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static com.welleren.smarthome.TestSupport.saveDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private static final String RELAY = "RLY-000001-TOSEE";

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    static RecyclerView openList() {
        return TestSupport.deviceList(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void showsSavedDevicesAndSyncsARelaysSubDevices() {
        // The relay reports two sub-devices: SUB-222222 with status 1 and SUB-333333 with status
        // 0.
        NativePlayer.load("{\"tick_ms\":10,\"devices\":[{\"did\":\"" + RELAY + "\",\"type\":3,\"sub_devices\":["
                + "{\"did\":\"SUB-222222-TOSEE\",\"type\":1,\"status\":1},{\"did\":\"SUB-333333-TOSEE\",\"type\":2,\"status\":0}]}]}");
        Device relay = saveDevice(RELAY, "Hall", 3, -1);
        saveDevice("AAA-123456-TOSEE", "Front door", 1, -1);
        // A child stored under the relay that it does not report, subscribed here so its removal
        // can be checked later.
        saveDevice("SUB-999999-TOSEE", "Gone", 1, relay.id);
        DPS_API.DPS_Subscribe("SUB-999999-TOSEE", 0);

        RecyclerView list = openList();
        // While the relay is folded only top-level rows show, the relay and Front door.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Hall", text(list, 0, R.id.relay_text));
        assertEquals("Front door", text(list, 1, R.id.device_text));

        list.getChildAt(0).findViewById(R.id.relay_arrow).performClick();
        // Expanding adds one row although two sub-devices are reported: only SUB-222222, status 1,
        // is listed, shown by the middle part of its code.
        TestSupport.waitFor("the relay's sub-device", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("222222", text(list, 1, R.id.sub_device_text));
        assertEquals("Front door", text(list, 2, R.id.device_text));

        // both reported sub-devices are stored under the relay and subscribed; the gone one is dropped
        DeviceDbManager db = DeviceDbManager.getInstance();
        assertEquals(relay.id, db.getDeviceByCode("SUB-222222-TOSEE").sid);
        assertEquals(relay.id, db.getDeviceByCode("SUB-333333-TOSEE").sid);
        assertNull(db.getDeviceByCode("SUB-999999-TOSEE"));
        // The wait is needed because subscribing may finish after the rows show; a 0 answer
        // confirms the subscription existed.
        TestSupport.waitFor("the push subscriptions", () -> DPS_API.DPS_UnSubscribe("SUB-333333-TOSEE", 0) == 0);
        assertEquals(0, DPS_API.DPS_UnSubscribe("SUB-222222-TOSEE", 0));
        // -1 shows the dropped child's subscription went with its row.
        assertEquals(-1, DPS_API.DPS_UnSubscribe("SUB-999999-TOSEE", 0));

        list.getChildAt(0).findViewById(R.id.relay_arrow).performClick();
        TestSupport.waitFor("the relay folded", () -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aRelayThatCannotAnswerShowsWhy() {
        // Three relays: one offline, one whose only user has another user_id, and one reporting no
        // sub-devices.
        NativePlayer.load("{\"tick_ms\":10,\"devices\":[{\"did\":\"RLY-000001-TOSEE\",\"type\":3,\"online\":false},"
                + "{\"did\":\"RLY-000002-TOSEE\",\"type\":3,\"users\":[{\"name\":\"admin\",\"user_id\":\"someone-else\"}]},"
                + "{\"did\":\"RLY-000003-TOSEE\",\"type\":3,\"sub_devices\":[]}]}");
        saveDevice("RLY-000001-TOSEE", "Off line", 3, -1);
        saveDevice("RLY-000002-TOSEE", "Not ours", 3, -1);
        saveDevice("RLY-000003-TOSEE", "Empty", 3, -1);
        RecyclerView list = openList();
        for (int row = 0; row < 3; row++) list.getChildAt(row).findViewById(R.id.relay_arrow).performClick();
        // Each expanded relay gets exactly one message row below it, so 3 relays plus 3 rows make
        // 6, with the answers at rows 1, 3 and 5.
        TestSupport.waitFor("the three answers", () -> list.getAdapter().getItemCount() == 6);

        assertTrue(text(list, 1, R.id.main_no_data).endsWith(list.getContext().getString(R.string.device_connect_failed)));
        assertTrue(text(list, 3, R.id.main_no_data).endsWith(list.getContext().getString(R.string.verift_error)));
        assertEquals(list.getContext().getString(R.string.no_device), text(list, 5, R.id.main_no_data));
    }

    @Test
    public void aRecycledRowShowsTheTypeIconOfItsNewDevice() {
        // Type -1 marks a device with no known type; sid 5 makes the last two sub-devices.
        DeviceAdapter adapter = new DeviceAdapter(Arrays.<MultiItemEntity>asList(
                TestSupport.device("AAA-000001-TOSEE", "None", -1, -1), TestSupport.device("AAA-000002-TOSEE", "Door", 1, -1),
                TestSupport.device("SUB-000003-TOSEE", "None", -1, 5), TestSupport.device("SUB-000004-TOSEE", "Cam", 2, 5)));
        RecyclerView parent = new RecyclerView(Robolectric.buildActivity(MainActivity.class).setup().get());
        parent.setLayoutManager(new LinearLayoutManager(parent.getContext()));
        // View type 1 is bound to top-level devices and 2 to sub-devices below.
        BaseViewHolder row = adapter.createViewHolder(parent, 1);
        BaseViewHolder sub = adapter.createViewHolder(parent, 2);
        // Binding first to type -1 hides the icon; rebinding the same holders to typed devices
        // must show it again, so binding sets visibility both ways.
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(sub, 2);
        assertEquals(View.GONE, row.getView(R.id.device_type_img).getVisibility());
        adapter.bindViewHolder(row, 1);
        adapter.bindViewHolder(sub, 3);
        assertEquals(View.VISIBLE, row.getView(R.id.device_type_img).getVisibility());
        assertEquals(View.VISIBLE, sub.getView(R.id.sub_device_type_img).getVisibility());
    }

    @Test
    public void aReloadReachesTheListOnlyThroughTheMainThread() throws Exception {
        saveDevice("AAA-123456-TOSEE", "Front door", 1, -1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = TestSupport.deviceList(main.get());
        saveDevice("BBB-123456-TOSEE", "Back door", 1, -1);
        // The static flag plus a pause and resume makes the page reload and pick up the second
        // device.
        DeviceFragment.needReload = true;
        main.pause().resume();
        // the load is done; until the main thread takes it, the list the adapter reads stays as shown
        Thread.sleep(500);
        assertEquals(1, list.getAdapter().getItemCount());
        // Idling the main looper delivers the loaded list, and only then does the count reach 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
