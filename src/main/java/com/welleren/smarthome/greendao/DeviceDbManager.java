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

import org.greenrobot.a.d.f;
import org.greenrobot.a.d.h;

/**
 * 设备信息处理
 */
public class DeviceDbManager {

    /**
     * volatile makes double-checked locking in getInstance safe, so other threads never see a
     * half-built instance.
     */
    private volatile static DeviceDbManager instance;

    private DaoSession daoSession;

    /**
     * Opens the "DEVICE" database through DatabaseUpgradeHelper, so a schema version increase
     * triggers its table migration the first time the database is opened.
     */
    private DeviceDbManager() {
        if (null == daoSession) {
            Context context = UiUtil.getContext();
            String dbName = "DEVICE";
            DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(context, dbName, null);
            DaoMaster daoMaster = new DaoMaster(helper.getWritableDatabase());
            daoSession = daoMaster.newSession();
        }
    }

    public static DeviceDbManager getInstance() {
        if (instance == null) {
            synchronized (DeviceDbManager.class) {
                if (instance == null) {
                    f.a = true;
                    f.b = true;
                    instance = new DeviceDbManager();
                }
            }
        }
        return instance;
    }

    public List<Device> getAllUnboundDevices() {
        daoSession.getDeviceDao().f();
        return daoSession.getDeviceDao().g()
                .a(DeviceDao.Properties.sid.a(-1))
                .a(DeviceDao.Properties.id)
                .a().b().c();
    }

    public List<Device> getTypedDevices() {
        daoSession.getDeviceDao().f();
        return daoSession.getDeviceDao().g()
                .a(DeviceDao.Properties.devType.b(3))
                .a(DeviceDao.Properties.id)
                .a().b().c();
    }

    public List<Device> getDevicesByParentId(long sid) {
        daoSession.getDeviceDao().f();
        return daoSession.getDeviceDao().g()
                .a(DeviceDao.Properties.sid.a(sid))
                .a(DeviceDao.Properties.id)
                .a().b().c();
    }

    public Device getDeviceById(long devId) {
        daoSession.getDeviceDao().f();
        List<Device> devices = daoSession.getDeviceDao().g()
                .a(DeviceDao.Properties.id.a(devId))
                .a(DeviceDao.Properties.id)
                .a().b().c();
        // Returns null when no row has this id.
        return (null == devices || devices.size() == 0) ? null : devices.get(0);
    }

    /**
     * Reuses the id of the stored device with the same devCode, so devCode decides which row a
     * save targets.
     */
    public void saveDevice(Device device) {
        Device existDevice = getDeviceByCode(device.devCode);
        if (null != existDevice)
            device.setId(existDevice.id);

        daoSession.getDeviceDao().f(device);
        getAllUnboundDevices().add(device);
    }

    public Device getDeviceByCode(String devCode) {
        return daoSession.getDeviceDao().g()
                .a(DeviceDao.Properties.devCode.a(devCode))
                .a(DeviceDao.Properties.devCode)
                .a().d();
    }

    /**
     * Push messages and devices whose SID equals this device's id are removed with raw SQL before
     * the device itself, so no rows are left pointing at it.
     */
    public void deleteDevice(Device device) {
        // 删除该设备的推送消息
        String deleteAll = "DELETE FROM PUSH_MESSAGE WHERE DEV_ID = " + device.id;
        daoSession.getPushMessageDao().i().a(deleteAll);
        // 删除绑定在该设备下的设备
        String deleteIPC = "DELETE FROM DEVICE WHERE SID = " + device.id;
        daoSession.getDeviceDao().i().a(deleteIPC);

        daoSession.getDeviceDao().g(device);
        getAllUnboundDevices().remove(device);
    }

    /**
     * currentPage counts from 0: page 2 skips 50 rows and returns up to 25, ordered by pushTs.
     */
    public List<PushMessage> getPushMessages(int currentPage) {
        daoSession.getPushMessageDao().f();
        f<PushMessage> messageQueryBuilder = daoSession.getPushMessageDao().g();
        // 关联设备表
        messageQueryBuilder.a(PushMessageDao.Properties.devId, Device.class);
        // 每页 25 条
        return messageQueryBuilder
                .b(currentPage * 25)
                .a(25)
                .a(PushMessageDao.Properties.pushTs)
                .a().b().c();

    }

    /**
     * A stored message that matches findPushMessage lends its id, so receiving the same push again
     * reuses that row.
     */
    public void savePushMessage(PushMessage message) {
        PushMessage message0 = findPushMessage(message);
        if (message0 != null)
            message.setId(message0.id);

        daoSession.getPushMessageDao().f(message);
    }

    /**
     * When several rows match, ordering by id decides which one is returned.
     */
    public PushMessage findPushMessage(PushMessage message) {
        f<PushMessage> messageQueryBuilder = daoSession.getPushMessageDao().g();
        messageQueryBuilder
                // pushTs 相同，且类型或时间相同
                .a(PushMessageDao.Properties.pushTs.a(message.pushTs))
                .a(
                        PushMessageDao.Properties.pushType.a(message.pushType),
                        PushMessageDao.Properties.pushTime.a(message.pushTime),
                        new h[0]
                );
        return messageQueryBuilder
                .a(PushMessageDao.Properties.id)
                .a().d();
    }

    public void deletePushMessage(PushMessage message) {
        daoSession.getPushMessageDao().g(message);
    }


}
