/*
 * Maps `PushMessage` objects to the PUSH_MESSAGE table. Property ordinals fix the column
 * positions, and `bindValues` binds each non-null field at its ordinal plus one. `readEntity`
 * reads the same positions from a cursor offset, and the row id becomes the entity id after
 * insert. `findByDevId` lazily builds one shared query and runs a per-thread copy of it for each
 * device id.
 */
package com.welleren.smarthome.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welleren.smarthome.bean.PushMessage;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "PUSH_MESSAGE".
*/
public class PushMessageDao extends AbstractDao<PushMessage, Long> {

    public static final String TABLENAME = "PUSH_MESSAGE";

    /**
     * Properties of entity PushMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * No foreign key is declared on DEV_ID; `findByDevId` matches it by plain equality.
         */
        public final static Property DevId = new Property(1, Long.class, "devId", false, "DEV_ID");
        public final static Property PushType = new Property(2, String.class, "pushType", false, "PUSH_TYPE");
        /**
         * PUSH_TIME and PUSH_TS are stored as TEXT, so any ordering on them compares strings.
         */
        public final static Property PushTime = new Property(3, String.class, "pushTime", false, "PUSH_TIME");
        public final static Property PushTs = new Property(4, String.class, "pushTs", false, "PUSH_TS");
    }

    /**
     * Handed to each attached message so it holds a reference to its session.
     */
    private DaoSession daoSession;

    /**
     * Built once by `findByDevId` and shared, with each call running a per-thread copy.
     */
    private Query<PushMessage> devIdQuery;


    public PushMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With `ifNotExists` false, CREATE TABLE fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // This table has no index and no NOT NULL column, so every field besides `_id` may be
        // stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"PUSH_MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DEV_ID\" INTEGER," + // 1: devId
                "\"PUSH_TYPE\" TEXT," + // 2: pushType
                "\"PUSH_TIME\" TEXT," + // 3: pushTime
                "\"PUSH_TS\" TEXT);"); // 4: pushTs
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PushMessage entity) {
        // Clearing first makes any field that is null now bind as SQL NULL instead of keeping the
        // previous entity's value.
        stmt.clearBindings();
 
        // The id binds to parameter 1. Leaving it unbound when null lets SQLite pick the row id on
        // insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long devId = entity.getDevId();
        if (devId != null) {
            stmt.bindLong(2, devId);
        }
 
        String pushType = entity.getPushType();
        if (pushType != null) {
            stmt.bindString(3, pushType);
        }
 
        String pushTime = entity.getPushTime();
        if (pushTime != null) {
            stmt.bindString(4, pushTime);
        }
 
        String pushTs = entity.getPushTs();
        if (pushTs != null) {
            stmt.bindString(5, pushTs);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PushMessage entity) {
        // Binds the same columns as the `SQLiteStatement` overload, for greenDAO's own statement
        // type, so the two must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long devId = entity.getDevId();
        if (devId != null) {
            stmt.bindLong(2, devId);
        }
 
        String pushType = entity.getPushType();
        if (pushType != null) {
            stmt.bindString(3, pushType);
        }
 
        String pushTime = entity.getPushTime();
        if (pushTime != null) {
            stmt.bindString(4, pushTime);
        }
 
        String pushTs = entity.getPushTs();
        if (pushTs != null) {
            stmt.bindString(5, pushTs);
        }
    }

    @Override
    protected final void attachEntity(PushMessage entity) {
        super.attachEntity(entity);
        // After the superclass attaches the message, gives it this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from column offset + 0 and is null when the row has no `_id`.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PushMessage readEntity(Cursor cursor, int offset) {
        // Arguments are passed in ordinal order 0 to 4, each null-checked because every column is
        // nullable.
        PushMessage entity = new PushMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // devId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pushType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // pushTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // pushTs
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PushMessage entity, int offset) {
        // Refills an existing object in place, using the same column positions as the constructor
        // path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDevId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPushType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPushTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPushTs(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(PushMessage entity, long rowId) {
        // Copies the new row id into the entity. For example, the third message inserted into a
        // fresh table with no failed inserts gets id 3, and `hasKey` then returns true.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PushMessage entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(PushMessage entity) {
        // Throws on a null entity; a message counts as stored only once its id is set.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Returns the push messages of the given device, ordered by push time. */
    public List<PushMessage> findByDevId(Long devId) {
        // The lock only guards building the shared query once; running it happens outside the
        // lock.
        synchronized (this) {
            if (devIdQuery == null) {
                QueryBuilder<PushMessage> queryBuilder = queryBuilder();
                // `eq(null)` reserves parameter 0 as a placeholder, filled on each call by
                // `setParameter` below.
                queryBuilder.where(Properties.DevId.eq(null));
                // Sorting compares PUSH_TIME as text, so '9:00' sorts after '10:00'. The order is
                // chronological only when the stored strings share a fixed-width format.
                queryBuilder.orderRaw("T.'PUSH_TIME' ASC");
                devIdQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own query instance, so setting the device id cannot clash with a
        // concurrent call.
        Query<PushMessage> query = devIdQuery.forCurrentThread();
        query.setParameter(0, devId);
        return query.list();
    }

}
