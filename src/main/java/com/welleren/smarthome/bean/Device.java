package com.welleren.smarthome.bean;

import com.welleren.smarthome.greendao.gen.DaoSession;
import com.welleren.smarthome.greendao.gen.DeviceDao;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * Desc 设备实体类
 */
public class Device extends AbstractExpandableItem<Device> implements MultiItemEntity, Serializable {


    /**
     * Changing this breaks deserialization of previously serialized Device objects.
     */
    private static final long serialVersionUID = 1L;
    public Long id;
    public Long sid; //父设备id
    public String devCode; //设备序列号
    public String devNickName; //设备昵称
    public String macAddress; //设备网络地址
    public String timeZone; //时区
    public String softwareVersion; //软件版本
    public String mcuVer; //MCU 版本
    public int sdTotal;//SD卡总存储
    public int sdUsed;//SD卡已使用
    public int pir;
    public int intercomVolume;//对讲音量
    public int ringVolume; //铃声音量
    public int light;//亮度
    public int scene;
    public int recorderOn;//录像开关
    public int devType;//设备类型
    public int lowPower;//是否低功耗
    public int utnOpen;//是否支持转发
    public int pushEventCH;//是否主题推送
    public int deviceMode;//子设备app模式
    public boolean ledOn;//是否指示灯
    public boolean dtimOn;//是否 DTIM
    public int subIndex = -1;
    private List<Device> subDevices;
    private List<PushMessage> orders;
    /**
     * These are transient, so a deserialized Device has no session. The lazy getters, delete,
     * refresh and update then throw DaoException until __setDaoSession is called again.
     */
    private transient DaoSession daoSession;
    private transient DeviceDao myDao;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Device)) return false;
        Device device = (Device) o;
        // Equality rests on devCode alone, ignoring id and sid. A null devCode on this object
        // throws NullPointerException.
        return devCode.equals(device.devCode);

    }

    /**
     * From devCode alone, like equals, so equal devices land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return devCode == null ? 0 : devCode.hashCode();
    }


    @Override
    public int getLevel() {
        // sid -1 marks a top-level device at level 0, and any other sid gives level 1. A null sid
        // throws on unboxing.
        return sid==-1l ? 0 : 1;
    }

    @Override
    public int getItemType() {
        // Check order matters: the empty-record case must come before the sid tests. An empty
        // devCode with sid 0 gives 3. sid -1 with devType 3 gives 0. Any other sid -1 gives 1, and
        // everything else gives 2. A null devCode or sid throws.
        if (devCode.equals("") && sid ==0){//空纪录
            return 3;
        }else if (sid==-1l && devType==3){//子父综合
            return 0;
        }else if (sid==-1l){ //父
            return 1;
        }else{//子
            return 2;
        }
    }


    public Device() {
    }


    public Long getId() {
        return this.id;
    }


    public void setId(Long id) {
        this.id = id;
    }


    public String getDevCode() {
        return this.devCode;
    }


    public void setDevCode(String devCode) {
        this.devCode = devCode;
    }


    public String getDevNickName() {
        return this.devNickName;
    }


    public void setDevNickName(String devNickName) {
        this.devNickName = devNickName;
    }


    public String getMacAddress() {
        return this.macAddress;
    }


    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }


    public String getTimeZone() {
        return this.timeZone;
    }


    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }


    public String getSoftwareVersion() {
        return this.softwareVersion;
    }


    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }


    public String getMcuVer() {
        return this.mcuVer;
    }


    public void setMcuVer(String mcuVer) {
        this.mcuVer = mcuVer;
    }


    public int getSdTotal() {
        return this.sdTotal;
    }


    public void setSdTotal(int sdTotal) {
        this.sdTotal = sdTotal;
    }


    public int getSdUsed() {
        return this.sdUsed;
    }


    public void setSdUsed(int sdUsed) {
        this.sdUsed = sdUsed;
    }


    public int getPir() {
        return this.pir;
    }


    public void setPir(int pir) {
        this.pir = pir;
    }


    public int getIntercomVolume() {
        return this.intercomVolume;
    }


    public void setIntercomVolume(int intercomVolume) {
        this.intercomVolume = intercomVolume;
    }


    public int getRingVolume() {
        return this.ringVolume;
    }


    public void setRingVolume(int ringVolume) {
        this.ringVolume = ringVolume;
    }


    public int getLight() {
        return this.light;
    }


    public void setLight(int light) {
        this.light = light;
    }


    public int getScene() {
        return this.scene;
    }


    public void setScene(int scene) {
        this.scene = scene;
    }


    public int getRecorderOn() {
        return this.recorderOn;
    }


    public void setRecorderOn(int recorderOn) {
        this.recorderOn = recorderOn;
    }


    public int getDevType() {
        return this.devType;
    }


    public void setDevType(int devType) {
        this.devType = devType;
    }


    public int getLowPower() {
        return this.lowPower;
    }


    public void setLowPower(int lowPower) {
        this.lowPower = lowPower;
    }


    public int getUtnOpen() {
        return this.utnOpen;
    }


    public void setUtnOpen(int utnOpen) {
        this.utnOpen = utnOpen;
    }


    public int getPushEventCH() {
        return this.pushEventCH;
    }


    public void setPushEventCH(int pushEventCH) {
        this.pushEventCH = pushEventCH;
    }


    public int getDeviceMode() {
        return this.deviceMode;
    }


    public void setDeviceMode(int deviceMode) {
        this.deviceMode = deviceMode;
    }


    public boolean getLedOn() {
        return this.ledOn;
    }


    public void setLedOn(boolean ledOn) {
        this.ledOn = ledOn;
    }


    public boolean getDtimOn() {
        return this.dtimOn;
    }


    public void setDtimOn(boolean dtimOn) {
        this.dtimOn = dtimOn;
    }


    public Long getSid() {
        return this.sid;
    }


    public void setSid(Long sid) {
        this.sid = sid;
    }


    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<PushMessage> getOrders() {
        // The query runs outside the lock, and only the first result is stored. Racing callers may
        // query twice, but afterwards all of them see the same list.
        if (orders == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Uses this device's id as the key, so the entity should be persisted first.
            List<PushMessage> ordersNew = daoSession.getPushMessageDao().findByDevId(id);
            synchronized (this) {
                if (orders == null) {
                    orders = ordersNew;
                }
            }
        }
        return orders;
    }


    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetOrders() {
        orders = null;
    }


    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Device> getSubDevices() {
        // Same lazy, store-once pattern as getOrders, keyed by id.
        if (subDevices == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Device> subDevicesNew = daoSession.getDeviceDao().findBySid(id);
            synchronized (this) {
                if (subDevices == null) {
                    subDevices = subDevicesNew;
                }
            }
        }
        return subDevices;
    }


    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetSubDevices() {
        subDevices = null;
    }


    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // delete, refresh and update all need a session attached through __setDaoSession.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }


    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }


    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }


    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity completely: both the session and the DAO are cleared.
        myDao = daoSession != null ? daoSession.getDeviceDao() : null;
    }


}
