/*
 * Exercises DeviceDbManager on a Robolectric database: saving and updating by device code, listing
 * unbound devices and a relay's children, storing push messages, and the deletes that follow a
 * relay. It also checks that DatabaseUpgradeHelper's upgrade from schema 1 to 2 keeps a device's
 * settings and its parent link. Each test first calls TestSupport.resetProcess, and the counts
 * asserted assume the store then starts empty.
 */
package com.welleren.smarthome.greendao;

import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.bean.PushMessage;
import com.welleren.smarthome.greendao.gen.DaoMaster;
import com.welleren.smarthome.greendao.gen.DeviceDao;

import org.greenrobot.greendao.database.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DeviceDbManagerTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    /** A device named by its code. */
    private static Device device(String code, int type, long sid) {
        return TestSupport.device(code, code, type, sid);
    }

    @Test
    public void savesReadsAndDeletesDevicesWithTheirMessages() {
        DeviceDbManager db = DeviceDbManager.getInstance();
        db.saveDevice(device("AAA-000001-TOSEE", 3, -1));
        // The relay is read back by its code to get its stored id, which CCC then takes as its sid
        // so it becomes the relay's child.
        Device relay = db.getDeviceByCode("AAA-000001-TOSEE");
        db.saveDevice(device("BBB-000002-TOSEE", 1, -1));
        db.saveDevice(device("CCC-000003-TOSEE", 1, relay.id));

        // Only devices with sid -1 count here: AAA and BBB do, CCC sits under the relay, so 2,
        // with AAA, the first saved, first.
        List<Device> unbound = db.getAllUnboundDevices();
        assertEquals(2, unbound.size());
        assertEquals("AAA-000001-TOSEE", unbound.get(0).devCode);
        assertEquals(1, db.getDevicesByParentId(relay.id).size());

        // saving under a known code updates that row
        Device renamed = device("BBB-000002-TOSEE", 1, -1);
        renamed.devNickName = "Door";
        db.saveDevice(renamed);
        assertEquals("Door", db.getDeviceByCode("BBB-000002-TOSEE").devNickName);
        // Still 2, because saving under BBB's code replaced its row instead of adding a third
        // unbound device.
        assertEquals(2, db.getAllUnboundDevices().size());

        // The arguments are a null id for a new row, the owning device id, the type, an empty
        // recording id and a yyyyMMddHHmmss timestamp; getPushMessages(0) reads from the start of
        // the stored messages.
        db.savePushMessage(new PushMessage(null, relay.id, "Online", "", "20240105101500"));
        assertEquals(1, db.getPushMessages(0).size());

        // Deleting the relay also removes CCC, its child, and the relay's message, as the next
        // asserts show; only BBB is left unbound.
        db.deleteDevice(db.getDeviceByCode("AAA-000001-TOSEE"));
        assertNull(db.getDeviceByCode("AAA-000001-TOSEE"));
        assertNull(db.getDeviceByCode("CCC-000003-TOSEE"));
        assertEquals(0, db.getPushMessages(0).size());
        assertEquals(1, db.getAllUnboundDevices().size());
    }

    @Test
    public void aSchemaUpgradeKeepsEachDevicesSettingsAndRelay() {
        // The helper is built directly and written through its DAO, bypassing DeviceDbManager, so
        // the upgrade runs on rows inserted at the current schema.
        DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(RuntimeEnvironment.getApplication(), null, null);
        Database db = helper.getWritableDb();
        DeviceDao dao = new DaoMaster(db).newSession().getDeviceDao();
        Device relay = device("AAA-000001-TOSEE", 3, -1);
        dao.insert(relay);
        Device bell = device("BBB-000002-TOSEE", 1, relay.id);
        bell.timeZone = "GMT+08:00";
        bell.mcuVer = "M2";
        bell.pir = 1;
        dao.insert(bell);

        // After the upgrade the bell is loaded through a new session, so its values come from the
        // table rather than from the entity inserted above.
        helper.onUpgrade(db, 1, 2);
        Device moved = new DaoMaster(db).newSession().getDeviceDao().load(bell.id);
        assertEquals(relay.id, moved.sid);
        assertEquals("GMT+08:00", moved.timeZone);
        assertEquals("M2", moved.mcuVer);
        assertEquals(1, moved.pir);
    }
}
