/*
 * Opens the shared "baker.db" file and creates one table per host user, with the name taken from
 * mHostUserId. onCreate and onUpgrade only log, so the table is created in updateHostId instead.
 * updateHostId must run before getTableName is used, and the accessor's constructor calls it
 * first.
 */
package com.daltedex.andesbaker.recordaccessor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltedex.baker.logger.ILogger;
import com.daltedex.baker.logger.LogUtils;

class BakerRecordDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "BakerRecordDBHelper";

    private static final String DB_NAME = "baker.db";
    private static final int DB_VERSION = 1;

    // Constants related to create table
    static final String COLUMN_NAME_PATH = "path";
    static final String COLUMN_NAME_CONTENT = "content";

    /**
     * Must be set by updateHostId before any table name or create statement is built.
     */
    private String mHostUserId;

    BakerRecordDBHelper(Context context) {
        super(context, DB_NAME, null/*factory*/, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LogUtils.log(ILogger.LogLevel.DEBUG, TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        LogUtils.log(ILogger.LogLevel.DEBUG, TAG, String.format("onUpgrade: oldVersion=[%d], newVersion=[%d]", oldVersion, newVersion));
    }

    /**
     * path is the primary key, which lets saveRecord replace rows. IF NOT EXISTS makes repeat
     * calls for the same user harmless.
     */
    private String getCreateTableSQL() {
        return String.format("CREATE TABLE IF NOT EXISTS baker_%s (%s TEXT NOT NULL PRIMARY KEY, %s TEXT NOT NULL)",
                mHostUserId, COLUMN_NAME_PATH, COLUMN_NAME_CONTENT);
    }

    String getTableName() {
        return String.format("baker_%s", mHostUserId);
    }

    void updateHostId(String hostUserId) {
        LogUtils.log(ILogger.LogLevel.DEBUG, TAG, String.format("onCreate: updateHostId=[%s]", hostUserId));
        mHostUserId = hostUserId;
        // A failure here is only logged. Later statements against the missing table then throw,
        // and the accessor catches them and returns false.
        try {
            getWritableDatabase().execSQL(getCreateTableSQL());
        } catch (Exception exception) {
            LogUtils.log(ILogger.LogLevel.ERROR, TAG, "updateHostId: create table sql execute exception, return!!!");
        }
    }
}
