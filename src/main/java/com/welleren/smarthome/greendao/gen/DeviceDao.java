/*
 * Maps `Device` objects to rows of the DEVICE table and back. The `Properties` list fixes each
 * field's column position, and `createTable` builds the columns in that same order. `bindValues`
 * writes an entity into statement parameters numbered one past each position, while `readEntity`
 * reads a cursor row at the same positions from a given offset. The `_id` column is the key: it is
 * filled from the row id after insert and decides whether an entity counts as stored. `findBySid`
 * builds its query once and runs a per-thread copy for each call.
 */
package com.welleren.smarthome.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welleren.smarthome.bean.Device;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "DEVICE".
*/
public class DeviceDao extends AbstractDao<Device, Long> {

    public static final String TABLENAME = "DEVICE";

    /**
     * Properties of entity Device.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the position used by `readEntity` (offset plus ordinal) and, plus
         * one, by `bindValues`; the last is the SQL column name. Reordering entries without
         * changing `createTable`, `bindValues` and `readEntity` together would shift values into
         * the wrong columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DevCode = new Property(1, String.class, "devCode", false, "DEV_CODE");
        public final static Property DevNickName = new Property(2, String.class, "devNickName", false, "DEV_NICK_NAME");
        public final static Property MacAddress = new Property(3, String.class, "macAddress", false, "MAC_ADDRESS");
        public final static Property TimeZone = new Property(4, String.class, "timeZone", false, "TIME_ZONE");
        public final static Property SoftwareVersion = new Property(5, String.class, "softwareVersion", false, "SOFTWARE_VERSION");
        public final static Property McuVer = new Property(6, String.class, "mcuVer", false, "MCU_VER");
        /**
         * From here to `DtimOn` the fields are Java primitives, so their columns are NOT NULL and
         * they are bound and read without null checks.
         */
        public final static Property SdTotal = new Property(7, int.class, "sdTotal", false, "SD_TOTAL");
        public final static Property SdUsed = new Property(8, int.class, "sdUsed", false, "SD_USED");
        public final static Property Pir = new Property(9, int.class, "pir", false, "PIR");
        public final static Property IntercomVolume = new Property(10, int.class, "intercomVolume", false, "INTERCOM_VOLUME");
        public final static Property RingVolume = new Property(11, int.class, "ringVolume", false, "RING_VOLUME");
        public final static Property Light = new Property(12, int.class, "light", false, "LIGHT");
        public final static Property Scene = new Property(13, int.class, "scene", false, "SCENE");
        public final static Property RecorderOn = new Property(14, int.class, "recorderOn", false, "RECORDER_ON");
        public final static Property DevType = new Property(15, int.class, "devType", false, "DEV_TYPE");
        public final static Property LowPower = new Property(16, int.class, "lowPower", false, "LOW_POWER");
        public final static Property UtnOpen = new Property(17, int.class, "utnOpen", false, "UTN_OPEN");
        public final static Property PushEventCH = new Property(18, int.class, "pushEventCH", false, "PUSH_EVENT_CH");
        public final static Property DeviceMode = new Property(19, int.class, "deviceMode", false, "DEVICE_MODE");
        /**
         * Booleans are kept in SQLite as INTEGER 1 or 0.
         */
        public final static Property LedOn = new Property(20, boolean.class, "ledOn", false, "LED_ON");
        public final static Property DtimOn = new Property(21, boolean.class, "dtimOn", false, "DTIM_ON");
        public final static Property Sid = new Property(22, Long.class, "sid", false, "SID");
    }

    /**
     * Handed to every entity this DAO attaches, so loaded devices hold a reference to their
     * session.
     */
    private DaoSession daoSession;

    /**
     * Built lazily by `findBySid` and shared by all callers, each of whom runs a per-thread copy.
     */
    private Query<Device> sidQuery;


    public DeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With `ifNotExists` true, both the table and the unique index statements do nothing on an
        // existing database. With false, either statement fails if its object already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order matches the `Properties` ordinals. AUTOINCREMENT keeps SQLite from reusing
        // the id of a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DEV_CODE\" TEXT," + // 1: devCode
                "\"DEV_NICK_NAME\" TEXT," + // 2: devNickName
                "\"MAC_ADDRESS\" TEXT," + // 3: macAddress
                "\"TIME_ZONE\" TEXT," + // 4: timeZone
                "\"SOFTWARE_VERSION\" TEXT," + // 5: softwareVersion
                "\"MCU_VER\" TEXT," + // 6: mcuVer
                "\"SD_TOTAL\" INTEGER NOT NULL ," + // 7: sdTotal
                "\"SD_USED\" INTEGER NOT NULL ," + // 8: sdUsed
                "\"PIR\" INTEGER NOT NULL ," + // 9: pir
                "\"INTERCOM_VOLUME\" INTEGER NOT NULL ," + // 10: intercomVolume
                "\"RING_VOLUME\" INTEGER NOT NULL ," + // 11: ringVolume
                "\"LIGHT\" INTEGER NOT NULL ," + // 12: light
                "\"SCENE\" INTEGER NOT NULL ," + // 13: scene
                "\"RECORDER_ON\" INTEGER NOT NULL ," + // 14: recorderOn
                "\"DEV_TYPE\" INTEGER NOT NULL ," + // 15: devType
                "\"LOW_POWER\" INTEGER NOT NULL ," + // 16: lowPower
                "\"UTN_OPEN\" INTEGER NOT NULL ," + // 17: utnOpen
                "\"PUSH_EVENT_CH\" INTEGER NOT NULL ," + // 18: pushEventCH
                "\"DEVICE_MODE\" INTEGER NOT NULL ," + // 19: deviceMode
                "\"LED_ON\" INTEGER NOT NULL ," + // 20: ledOn
                "\"DTIM_ON\" INTEGER NOT NULL ," + // 21: dtimOn
                "\"SID\" INTEGER NOT NULL );"); // 22: sid
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_DEVICE_DEV_CODE ON \"DEVICE\"" +
                " (\"DEV_CODE\" ASC);");
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Device entity) {
        // The statement is reused across entities, and a null field skips its bind. Clearing first
        // leaves that parameter as SQL NULL instead of carrying over the previous entity's value.
        stmt.clearBindings();
 
        // Parameters are one-based, so ordinal 0 (id) binds to parameter 1 and ordinal 22 (sid) to
        // 23. A null id leaves parameter 1 NULL, so SQLite assigns the next row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String devCode = entity.getDevCode();
        if (devCode != null) {
            stmt.bindString(2, devCode);
        }
 
        String devNickName = entity.getDevNickName();
        if (devNickName != null) {
            stmt.bindString(3, devNickName);
        }
 
        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(4, macAddress);
        }
 
        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(5, timeZone);
        }
 
        String softwareVersion = entity.getSoftwareVersion();
        if (softwareVersion != null) {
            stmt.bindString(6, softwareVersion);
        }
 
        String mcuVer = entity.getMcuVer();
        if (mcuVer != null) {
            stmt.bindString(7, mcuVer);
        }
        // Primitive int fields are bound directly, each widened to long.
        stmt.bindLong(8, entity.getSdTotal());
        stmt.bindLong(9, entity.getSdUsed());
        stmt.bindLong(10, entity.getPir());
        stmt.bindLong(11, entity.getIntercomVolume());
        stmt.bindLong(12, entity.getRingVolume());
        stmt.bindLong(13, entity.getLight());
        stmt.bindLong(14, entity.getScene());
        stmt.bindLong(15, entity.getRecorderOn());
        stmt.bindLong(16, entity.getDevType());
        stmt.bindLong(17, entity.getLowPower());
        stmt.bindLong(18, entity.getUtnOpen());
        stmt.bindLong(19, entity.getPushEventCH());
        stmt.bindLong(20, entity.getDeviceMode());
        // True is stored as 1 and false as 0; `readEntity` turns any nonzero value back into true.
        stmt.bindLong(21, entity.getLedOn() ? 1L: 0L);
        stmt.bindLong(22, entity.getDtimOn() ? 1L: 0L);
        stmt.bindLong(23, entity.getSid());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Device entity) {
        // Binds the same columns as the `SQLiteStatement` overload, for greenDAO's
        // database-neutral statement type, so the two overloads must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String devCode = entity.getDevCode();
        if (devCode != null) {
            stmt.bindString(2, devCode);
        }
 
        String devNickName = entity.getDevNickName();
        if (devNickName != null) {
            stmt.bindString(3, devNickName);
        }
 
        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(4, macAddress);
        }
 
        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(5, timeZone);
        }
 
        String softwareVersion = entity.getSoftwareVersion();
        if (softwareVersion != null) {
            stmt.bindString(6, softwareVersion);
        }
 
        String mcuVer = entity.getMcuVer();
        if (mcuVer != null) {
            stmt.bindString(7, mcuVer);
        }
        stmt.bindLong(8, entity.getSdTotal());
        stmt.bindLong(9, entity.getSdUsed());
        stmt.bindLong(10, entity.getPir());
        stmt.bindLong(11, entity.getIntercomVolume());
        stmt.bindLong(12, entity.getRingVolume());
        stmt.bindLong(13, entity.getLight());
        stmt.bindLong(14, entity.getScene());
        stmt.bindLong(15, entity.getRecorderOn());
        stmt.bindLong(16, entity.getDevType());
        stmt.bindLong(17, entity.getLowPower());
        stmt.bindLong(18, entity.getUtnOpen());
        stmt.bindLong(19, entity.getPushEventCH());
        stmt.bindLong(20, entity.getDeviceMode());
        stmt.bindLong(21, entity.getLedOn() ? 1L: 0L);
        stmt.bindLong(22, entity.getDtimOn() ? 1L: 0L);
        stmt.bindLong(23, entity.getSid());
    }

    @Override
    protected final void attachEntity(Device entity) {
        super.attachEntity(entity);
        // After the superclass attaches the entity, gives it this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the entity's columns start partway through a wider row. Column offset +
        // 0 is `_id`, returned as null when the row has none.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Device readEntity(Cursor cursor, int offset) {
        // Fills a fresh `Device` through the three-argument `readEntity`, so both reading paths
        // share one column mapping.
        Device entity = new Device();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Device entity, int offset) {
        // Each column is offset plus the property ordinal; with offset 0, for example, the MAC
        // address is column 3 and sid is column 22. Nullable columns check `isNull` first so the
        // Java field gets null for SQL NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDevCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDevNickName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMacAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTimeZone(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSoftwareVersion(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMcuVer(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // NOT NULL columns are read straight into the int fields.
        entity.setSdTotal(cursor.getInt(offset + 7));
        entity.setSdUsed(cursor.getInt(offset + 8));
        entity.setPir(cursor.getInt(offset + 9));
        entity.setIntercomVolume(cursor.getInt(offset + 10));
        entity.setRingVolume(cursor.getInt(offset + 11));
        entity.setLight(cursor.getInt(offset + 12));
        entity.setScene(cursor.getInt(offset + 13));
        entity.setRecorderOn(cursor.getInt(offset + 14));
        entity.setDevType(cursor.getInt(offset + 15));
        entity.setLowPower(cursor.getInt(offset + 16));
        entity.setUtnOpen(cursor.getInt(offset + 17));
        entity.setPushEventCH(cursor.getInt(offset + 18));
        entity.setDeviceMode(cursor.getInt(offset + 19));
        // Boolean columns are read as short and compared with 0, matching the 1 or 0 written in
        // `bindValues`.
        entity.setLedOn(cursor.getShort(offset + 20) != 0);
        entity.setDtimOn(cursor.getShort(offset + 21) != 0);
        entity.setSid(cursor.getLong(offset + 22));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Device entity, long rowId) {
        // Copies the row id SQLite assigned into the entity. For example, inserting a device with
        // a null id into an empty table sets its id to 1, and `hasKey` then returns true.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Device entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Device entity) {
        // Unlike `getKey`, this throws on a null entity. A device counts as stored only once its
        // id is set.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Returns the devices with the given sid, ordered by id. */
    public List<Device> findBySid(Long sid) {
        // The lock only guards building the shared query, so two threads cannot both build it; the
        // query itself runs outside the lock.
        synchronized (this) {
            if (sidQuery == null) {
                QueryBuilder<Device> queryBuilder = queryBuilder();
                // `eq(null)` reserves parameter 0 as a placeholder that each call fills through
                // `setParameter` below.
                queryBuilder.where(Properties.Sid.eq(null));
                // T is the alias greenDAO's query builder gives the entity table.
                queryBuilder.orderRaw("T.'_id' ASC");
                sidQuery = queryBuilder.build();
            }
        }
        // `forCurrentThread` gives the calling thread its own query instance, so setting its
        // parameter cannot interfere with another thread's call.
        Query<Device> query = sidQuery.forCurrentThread();
        query.setParameter(0, sid);
        return query.list();
    }

}
