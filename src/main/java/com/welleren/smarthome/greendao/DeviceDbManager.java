/*
 * Provides one shared greenDAO session for devices and their push messages. The first getInstance
 * call turns on SQL logging and opens the database named DEVICE through DatabaseUpgradeHelper, so
 * any schema upgrade runs at that point; every later call returns the same instance. Devices form
 * a tree through SID: -1 marks a top-level device, and a child row stores its parent's id, which
 * the lookups and the cascading delete rely on. Push messages refer to devices through DEV_ID and
 * are paged, deduplicated and deleted here.
 */
package com.welleren.smarthome.greendao;

import android.content.Context;

import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.bean.PushMessage;
import com.welleren.smarthome.greendao.gen.DaoMaster;
import com.welleren.smarthome.greendao.gen.DaoSession;
import com.welleren.smarthome.greendao.gen.DeviceDao;
import com.welleren.smarthome.greendao.gen.PushMessageDao;
import com.welleren.smarthome.util.UiUtil;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * 设备信息处理
 */
public class DeviceDbManager {

    private volatile static DeviceDbManager instance;

    private DaoSession daoSession;

    private DeviceDbManager() {
        if (null == daoSession) {
            Context context = UiUtil.getContext();
            String dbName = "DEVICE";
            DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(context, dbName, null);
            DaoMaster daoMaster = new DaoMaster(helper.getWritableDatabase());
            daoSession = daoMaster.newSession();
        }
    }

    /**
     * Double-checked locking on a volatile field takes the lock only while the instance is still
     * null.
     */
    public static DeviceDbManager getInstance() {
        if (instance == null) {
            synchronized (DeviceDbManager.class) {
                if (instance == null) {
                    QueryBuilder.LOG_SQL = true;
                    QueryBuilder.LOG_VALUES = true;
                    instance = new DeviceDbManager();
                }
            }
        }
        return instance;
    }

    /**
     * detachAll clears the DAO's identity scope, so rows are read fresh instead of coming back as
     * cached objects. forCurrentThread gives a query instance that the calling thread may run.
     */
    public List<Device> getAllUnboundDevices() {
        daoSession.getDeviceDao().detachAll();
        return daoSession.getDeviceDao().queryBuilder()
                .where(DeviceDao.Properties.Sid.eq(-1))
                .orderAsc(DeviceDao.Properties.Id)
                .build().forCurrentThread().list();
    }

    /**
     * Only DEV_TYPE 3 is excluded, so migrated devices whose type was filled with 0 are included.
     */
    public List<Device> getTypedDevices() {
        daoSession.getDeviceDao().detachAll();
        return daoSession.getDeviceDao().queryBuilder()
                .where(DeviceDao.Properties.DevType.notEq(3))
                .orderAsc(DeviceDao.Properties.Id)
                .build().forCurrentThread().list();
    }

    public List<Device> getDevicesByParentId(long sid) {
        daoSession.getDeviceDao().detachAll();
        return daoSession.getDeviceDao().queryBuilder()
                .where(DeviceDao.Properties.Sid.eq(sid))
                .orderAsc(DeviceDao.Properties.Id)
                .build().forCurrentThread().list();
    }

    public Device getDeviceById(long devId) {
        daoSession.getDeviceDao().detachAll();
        List<Device> devices = daoSession.getDeviceDao().queryBuilder()
                .where(DeviceDao.Properties.Id.eq(devId))
                .orderAsc(DeviceDao.Properties.Id)
                .build().forCurrentThread().list();
        // Id is the primary key, so the list holds at most one device; the result is null when
        // there is none.
        return (null == devices || devices.size() == 0) ? null : devices.get(0);
    }

    /**
     * When a row with the same devCode exists, its id is reused so insertOrReplace overwrites that
     * row instead of adding a second one.
     */
    public void saveDevice(Device device) {
        Device existDevice = getDeviceByCode(device.devCode);
        if (null != existDevice)
            device.setId(existDevice.id);

        daoSession.getDeviceDao().insertOrReplace(device);
        getAllUnboundDevices().add(device);
    }

    /**
     * unique() returns null when nothing matches and throws when more than one row shares the
     * devCode. This lookup does not detach first, so it may return an object the DAO already
     * holds.
     */
    public Device getDeviceByCode(String devCode) {
        return daoSession.getDeviceDao().queryBuilder()
                .where(DeviceDao.Properties.DevCode.eq(devCode))
                .orderAsc(DeviceDao.Properties.DevCode)
                .build().unique();
    }

    /**
     * Messages go first, then direct children with SID equal to this id, then the device row
     * itself. The id is a number concatenated into the SQL text.
     */
    public void deleteDevice(Device device) {
        // 删除该设备的推送消息
        String deleteMessages = "DELETE FROM PUSH_MESSAGE WHERE DEV_ID = " + device.id;
        daoSession.getPushMessageDao().getDatabase().execSQL(deleteMessages);
        // 删除绑定在该设备下的设备
        String deleteSubDevices = "DELETE FROM DEVICE WHERE SID = " + device.id;
        daoSession.getDeviceDao().getDatabase().execSQL(deleteSubDevices);

        daoSession.getDeviceDao().delete(device);
        getAllUnboundDevices().remove(device);
    }

    /**
     * Pages start at 0 and hold 25 messages each: page 2 skips 50 rows and returns rows 51 to 75.
     * The join matches DEV_ID against the device key, so messages without a device row are left
     * out.
     */
    public List<PushMessage> getPushMessages(int currentPage) {
        daoSession.getPushMessageDao().detachAll();
        QueryBuilder<PushMessage> messageQueryBuilder = daoSession.getPushMessageDao().queryBuilder();
        // 关联设备表
        messageQueryBuilder.join(PushMessageDao.Properties.DevId, Device.class);
        // 每页 25 条
        return messageQueryBuilder
                .offset(currentPage * 25)
                .limit(25)
                .orderAsc(PushMessageDao.Properties.PushTs)
                .build().forCurrentThread().list();

    }

    public void savePushMessage(PushMessage message) {
        // Reusing a stored duplicate's id makes insertOrReplace update that message instead of
        // storing it twice.
        PushMessage storedMessage = findPushMessage(message);
        if (storedMessage != null)
            message.setId(storedMessage.id);

        daoSession.getPushMessageDao().insertOrReplace(message);
    }

    public PushMessage findPushMessage(PushMessage message) {
        QueryBuilder<PushMessage> messageQueryBuilder = daoSession.getPushMessageDao().queryBuilder();
        // A match needs an equal PUSH_TS and also an equal type or an equal time; the empty array
        // fills whereOr's varargs. unique() throws if two stored messages both match.
        messageQueryBuilder
                // pushTs 相同，且类型或时间相同
                .where(PushMessageDao.Properties.PushTs.eq(message.pushTs))
                .whereOr(
                        PushMessageDao.Properties.PushType.eq(message.pushType),
                        PushMessageDao.Properties.PushTime.eq(message.pushTime),
                        new WhereCondition[0]
                );
        return messageQueryBuilder
                .orderAsc(PushMessageDao.Properties.Id)
                .build().unique();
    }

    /**
     * The message is deleted by its key; other messages from the same device stay.
     */
    public void deletePushMessage(PushMessage message) {
        daoSession.getPushMessageDao().delete(message);
    }


}
