/*
 * Opens a per-user SQLite database at schema version 1; the create and upgrade callbacks only log,
 * so no tables are created here.
 */
package com.daltedex.telecom.pivot.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltedex.telecom.tools.debug.TLog;

/*package*/ class MessageDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "MessageDBHelper";
    /**
     * The %s is replaced by the uid, so each uid gets its own database file.
     */
    private static final String DB_NAME = "pivot_%s.db";
    private static final int DB_VERSION = 1;

    /*package*/ MessageDBHelper(Context context, String uid) {
        super(context, String.format(DB_NAME, uid), null, DB_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        TLog.d(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        TLog.d(TAG, String.format("onUpgrade: oldVersion=[%d], newVersion=[%d]", oldVersion, newVersion));
    }
}
