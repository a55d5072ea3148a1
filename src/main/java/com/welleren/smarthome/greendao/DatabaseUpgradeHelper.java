/*
 * Upgrades the device database by rebuilding the PUSH_MESSAGE and DEVICE tables in the current
 * column layout while keeping their rows. For each table it probes for a newer column with an
 * empty query, then creates a second table. It copies the rows either column for column or through
 * a fallback SELECT that fills the missing columns with constants. Finally it drops the old table
 * and renames the new one into its place. onUpgrade does not call the inherited version, so this
 * copy path is the whole upgrade step; DeviceDbManager opens the database through this helper.
 */
package com.welleren.smarthome.greendao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welleren.smarthome.greendao.gen.DaoMaster;
import com.welleren.smarthome.util.LogUtil;

import org.greenrobot.greendao.database.Database;

/**
 * 数据库升级和迁移
 */
public class DatabaseUpgradeHelper extends DaoMaster.DevOpenHelper {
    /**
     * Creates a new database OpenHelper
     *
     * @param context the context - you can use an Activity, Service, ...
     * @param name    the name of the database (can be {@code null} for an in-memory database)
     * @param factory an optional {@link CursorFactory} (often {@code null})
     */
    public DatabaseUpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    /**
     * Runs only when the version grows; an equal or lower newVersion leaves the database
     * unchanged. The order of the steps matters: each table is dropped only after its rows are
     * copied, and the rename then gives the copy the old name.
     */
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {

        if (newVersion > oldVersion) {

            LogUtil.logInfo("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            boolean hasPushTs = false;
            boolean hasDevType = false;

            Cursor cursor = null;
            try {
                // LIMIT 0 returns no rows but still carries the column names, so getColumnIndex
                // gives -1 for a missing PUSH_TS without reading any data. If the query throws,
                // the error is logged and hasPushTs stays false, which sends the copy to the
                // fallback.
                cursor = db.rawQuery("SELECT * FROM PUSH_MESSAGE LIMIT 0", null);
                if (cursor != null) {
                    int pushTsIndex = cursor.getColumnIndex("PUSH_TS");
                    hasPushTs = pushTsIndex != -1;
                }
            } catch (Exception e) {
                LogUtil.logInfo("greenDAO", "getColumnIndex : " + e.toString());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            LogUtil.logInfo("greenDAO", "hasPushTs : " + (hasPushTs ? "true" : "false"));
            // 新表
            db.execSQL("CREATE TABLE \"PUSH_MESSAGE2\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"DEV_ID\" INTEGER,\"PUSH_TYPE\" TEXT,\"PUSH_TIME\" TEXT,\"PUSH_TS\" TEXT);");
            // 添加数据
            if (hasPushTs) {
                try {
                    String insert = "INSERT INTO PUSH_MESSAGE2 (_id, DEV_ID, PUSH_TYPE, PUSH_TIME, PUSH_TS )   SELECT _id, DEV_ID, PUSH_TYPE, PUSH_TIME,PUSH_TS FROM PUSH_MESSAGE;";
                    db.execSQL(insert);
                } catch (Exception e) {
                    LogUtil.logInfo("greenDAO", "push message execSQL : " + e.toString());
                    // The fallback runs outside any try, so if it also fails the exception leaves
                    // onUpgrade before the old table is dropped.
                    migratePushMessageFallback(db);
                }
            } else {
                migratePushMessageFallback(db);
            }
            // 删除老表
            db.execSQL("DROP TABLE PUSH_MESSAGE");
            // 新表换名
            db.execSQL("ALTER TABLE PUSH_MESSAGE2 RENAME TO PUSH_MESSAGE");

            // 检测是否已经有新属性名称
            try {
                // This repeats the same probe for DEV_TYPE on DEVICE; the cursor variable is
                // reused because the first cursor was already closed in its finally block.
                cursor = db.rawQuery("SELECT * FROM DEVICE LIMIT 0", null);
                if (cursor != null) {
                    int devTypeIndex = cursor.getColumnIndex("DEV_TYPE");
                    hasDevType = devTypeIndex != -1;
                }
            } catch (Exception e) {
                LogUtil.logInfo("greenDAO", "getColumnIndex : " + e.toString());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            LogUtil.logInfo("greenDAO", "hasDevType : " + (hasDevType ? "true" : "false"));
            // 新表
            db.execSQL("CREATE TABLE \"DEVICE2\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"DEV_CODE\" TEXT,\"DEV_NICK_NAME\" TEXT,\"MAC_ADDRESS\" TEXT,\"TIME_ZONE\" TEXT,\"SOFTWARE_VERSION\" TEXT,\"SD_TOTAL\" INTEGER NOT NULL ,\"SD_USED\" INTEGER NOT NULL ,\"PIR\" INTEGER NOT NULL ,\"INTERCOM_VOLUME\" INTEGER NOT NULL ,\"RING_VOLUME\" INTEGER NOT NULL ,\"LIGHT\" INTEGER NOT NULL ,\"SCENE\" INTEGER NOT NULL ,\"RECORDER_ON\" INTEGER NOT NULL ,\"LED_ON\" INTEGER NOT NULL ,\"DEV_TYPE\" INTEGER NOT NULL ,\"LOW_POWER\" INTEGER NOT NULL ,\"UTN_OPEN\" INTEGER NOT NULL ,\"DTIM_ON\" INTEGER NOT NULL ,\"MCU_VER\" TEXT ,\"PUSH_EVENT_CH\" INTEGER NOT NULL ,\"DEVICE_MODE\" INTEGER NOT NULL ,\"SID\" INTEGER NOT NULL);");
            // 添加数据
            if (hasDevType) {
                // The _id values must survive the copy unchanged, because PUSH_MESSAGE.DEV_ID and
                // other devices' SID hold these ids, as the join and the cascading delete in
                // DeviceDbManager rely on.
                try {
                    // Every column is carried over as it is. A table that lacks one of them makes
                    // this copy throw, and the fallback copy below runs instead.
                    String insert = "INSERT INTO DEVICE2 (_id, DEV_CODE, DEV_NICK_NAME, MAC_ADDRESS, TIME_ZONE , SOFTWARE_VERSION ,  SD_TOTAL, SD_USED, PIR , INTERCOM_VOLUME , RING_VOLUME , LIGHT , SCENE , RECORDER_ON, LED_ON , DEV_TYPE , LOW_POWER , UTN_OPEN , DTIM_ON , MCU_VER , PUSH_EVENT_CH , DEVICE_MODE , SID)   SELECT _id, DEV_CODE, DEV_NICK_NAME, MAC_ADDRESS, TIME_ZONE , SOFTWARE_VERSION , SD_TOTAL, SD_USED, PIR , INTERCOM_VOLUME , RING_VOLUME , LIGHT , SCENE , RECORDER_ON, LED_ON , DEV_TYPE , LOW_POWER , UTN_OPEN , DTIM_ON , MCU_VER , PUSH_EVENT_CH , DEVICE_MODE , SID FROM DEVICE;";
                    db.execSQL(insert);
                } catch (Exception e) {
                    LogUtil.logInfo("greenDAO", "device execSQL : " + e.toString());
                    migrateDeviceFallback(db);
                }
            } else {
                // The fallback copy carries only identity, name, version and storage columns; the
                // rest get fixed values: TIME_ZONE and MCU_VER empty, UTN_OPEN and SID -1, DEV_TYPE 0.
                migrateDeviceFallback(db);
            }
            // 删除老表
            db.execSQL("DROP TABLE DEVICE");
            // 新表换名
            db.execSQL("ALTER TABLE DEVICE2 RENAME TO DEVICE");
        }

    }

    // 旧表没有 PUSH_TS 时用 PUSH_TIME 填充
    private void migratePushMessageFallback(Database db) {
        // The old PUSH_TIME is copied into both PUSH_TIME and PUSH_TS, so a migrated message is
        // sorted by its time text wherever queries order by PushTs.
        String insert = "INSERT INTO PUSH_MESSAGE2 (_id, DEV_ID, PUSH_TYPE, PUSH_TIME,  PUSH_TS )   SELECT _id, DEV_ID, PUSH_TYPE, PUSH_TIME,PUSH_TIME FROM PUSH_MESSAGE;";
        db.execSQL(insert);
    }

    // 旧表没有 DEV_TYPE 时填 0
    private void migrateDeviceFallback(Database db) {
        // Values are mapped by position, so the 23 SELECT items must stay in step with the 23
        // INSERT columns. Besides the fixed values in the comment above, the fallback sets PIR 2,
        // both volumes 5, LIGHT 8, SCENE, RECORDER_ON, LED_ON and DTIM_ON 1, LOW_POWER 2, and
        // PUSH_EVENT_CH and DEVICE_MODE 0. Because SID is -1, every device copied this way is
        // returned by getAllUnboundDevices.
        String insert = "INSERT INTO DEVICE2 (_id, DEV_CODE, DEV_NICK_NAME, MAC_ADDRESS, TIME_ZONE , SOFTWARE_VERSION ,  SD_TOTAL, SD_USED, PIR , INTERCOM_VOLUME , RING_VOLUME , LIGHT , SCENE , RECORDER_ON, LED_ON , DEV_TYPE , LOW_POWER , UTN_OPEN , DTIM_ON , MCU_VER , PUSH_EVENT_CH , DEVICE_MODE , SID)   SELECT _id, DEV_CODE, DEV_NICK_NAME, MAC_ADDRESS, \"\" , SOFTWARE_VERSION , SD_TOTAL, SD_USED, 2 , 5 , 5 , 8 , 1 , 1 , 1 , 0 , 2 , -1 , 1 ,\"\" , 0 , 0 , -1 FROM DEVICE;";
        db.execSQL(insert);
    }
}
