/*
 * Defines the schema entry point for the device and push message tables. `createAllTables` issues
 * the CREATE statements for both tables, and the open helper runs it when a database is first
 * created. A `DaoMaster` registers both DAO classes against an open database, and `newSession`
 * hands their configuration map to each new session. To get a session, wrap an open database in a
 * `DaoMaster` and call `newSession`.
 */
package com.welleren.smarthome.greendao.gen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Serves as the open helper's database version and the version passed to the superclass, so
     * both sides agree on the schema number.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        DeviceDao.createTable(db, ifNotExists);
        PushMessageDao.createTable(db, ifNotExists);
    }
    
    public static abstract class DevOpenHelper extends DatabaseOpenHelper {

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false means plain CREATE TABLE without IF NOT EXISTS. That suits `onCreate`,
            // which runs only for a newly created database, but it would fail on tables that
            // already exist.
            createAllTables(db, false);
        }
    }
    
    public DaoMaster(SQLiteDatabase db) {
        // Wraps the Android database in greenDAO's `Database` interface so both constructors
        // register the DAOs through one path.
        this(new StandardDatabase(db));
    }
    
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DeviceDao.class);
        registerDaoClass(PushMessageDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope caches entities by key, so reading the same row twice in one session
        // yields the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
