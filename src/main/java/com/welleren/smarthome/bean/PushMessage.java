/*
 * greenDAO entity for a received push message that belongs to a Device through devId. getDevice
 * loads the owner lazily and caches it with the key it was loaded for. setDevice keeps device,
 * devId and that key in step. delete, refresh and update act through the DAO that __setDaoSession
 * attaches, and they throw DaoException until a session is set.
 */
package com.welleren.smarthome.bean;

import com.welleren.smarthome.greendao.gen.DaoSession;
import com.welleren.smarthome.greendao.gen.DeviceDao;
import com.welleren.smarthome.greendao.gen.PushMessageDao;

import java.io.Serializable;

import org.greenrobot.greendao.DaoException;

/**
 * Desc 推送消息实体类
 */
public class PushMessage implements Serializable{
    private static final long serialVersionUID = 2L;
    public Long id;
    /**
     * Foreign key into Device; getDevice loads from this value.
     */
    public Long devId;  //所属设备主键
    public String pushType; //推送命令类型
    public String pushTime; //收到推送时间
    public String pushTs;  //推送攒上的时间戳
    /**
     * Cache for getDevice; it is not transient, so the loaded Device is serialized with the
     * message.
     */
    public Device device; //所属设备
    public boolean isDeleteCheck = false;
    /**
     * Empty constructor used when an instance is built field by field.
     */
    public PushMessage() {
    }
    public PushMessage(Long id, Long devId, String pushType, String pushTime, String pushTs) {
        this.id = id;
        this.devId = devId;
        this.pushType = pushType;
        this.pushTime = pushTime;
        this.pushTs = pushTs;
    }
    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getPushType() {
        return this.pushType;
    }
    public void setPushType(String pushType) {
        this.pushType = pushType;
    }
    public String getPushTime() {
        return this.pushTime;
    }
    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }
    public String getPushTs() {
        return this.pushTs;
    }
    public void setPushTs(String pushTs) {
        this.pushTs = pushTs;
    }
    public Long getDevId() {
        return this.devId;
    }
    public void setDevId(Long devId) {
        this.devId = devId;
    }
    /**
     * Key the cached device was loaded for. It is transient, so after deserialization it is null,
     * and the next getDevice reloads and needs a session.
     */
    private transient Long device__resolvedKey;
    /** To-one relationship, resolved on first access. */
    public Device getDevice() {
        Long __key = this.devId;
        // Reloads when nothing is cached or devId has changed. For example, if the cache holds
        // devId 5 and devId is now 7, the keys differ and device 7 is loaded.
        if (device__resolvedKey == null || !device__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DeviceDao targetDao = daoSession.getDeviceDao();
            Device deviceNew = targetDao.load(__key);
            // Assigns device and key together under the lock, so another synchronized caller never
            // sees one without the other.
            synchronized (this) {
                device = deviceNew;
                device__resolvedKey = __key;
            }
        }
        return device;
    }
    /** called by internal mechanisms, do not call yourself. */
    public void setDevice(Device device) {
        synchronized (this) {
            this.device = device;
            // A null device clears devId as well. Otherwise devId takes the device's primary key,
            // and the cache counts as resolved for it.
            devId = device == null ? null : device.getId();
            device__resolvedKey = devId;
        }
    }
    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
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
        // A null session also clears myDao, which makes delete, refresh and update throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPushMessageDao() : null;
    }
    private transient PushMessageDao myDao;
    private transient DaoSession daoSession;


}
