/*
 * Holds one DAO per entity type for a single session. Each DAO gets its own copy of the master's
 * configuration, with an identity scope of the requested type. The DAOs are registered against
 * their entity classes so that generic entity calls reach the right table.
 */
package com.welleren.smarthome.greendao.gen;

import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.bean.PushMessage;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig deviceDaoConfig;
    private final DaoConfig pushMessageDaoConfig;

    private final DeviceDao deviceDao;
    private final PushMessageDao pushMessageDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps each session's identity cache separate. This relies on `DaoMaster` having
        // registered both DAO classes; a missing entry would make `get` return null and `clone`
        // throw.
        deviceDaoConfig = daoConfigMap.get(DeviceDao.class).clone();
        deviceDaoConfig.initIdentityScope(type);

        pushMessageDaoConfig = daoConfigMap.get(PushMessageDao.class).clone();
        pushMessageDaoConfig.initIdentityScope(type);

        deviceDao = new DeviceDao(deviceDaoConfig, this);
        pushMessageDao = new PushMessageDao(pushMessageDaoConfig, this);

        registerDao(Device.class, deviceDao);
        registerDao(PushMessage.class, pushMessageDao);
    }

    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public PushMessageDao getPushMessageDao() {
        return pushMessageDao;
    }

}
