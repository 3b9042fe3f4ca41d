/*
 * Stores records as path–content rows in one SQLite table per host user, serving the reads,
 * writes, listings and transactions the native side asks for through IRecordAccessor. The
 * constructor runs updateHostId, which fixes the table name and creates the table, so every later
 * call targets that user's table. Each method catches and logs exceptions and reports failure
 * through its boolean result. executeTransaction calls saveRecord and deleteRecord on the same
 * helper database inside one transaction, so their writes commit or roll back together.
 */
package com.daltedex.andesbaker.recordaccessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.daltedex.baker.IRecordAccessor;
import com.daltedex.baker.RecordItem;
import com.daltedex.baker.logger.ILogger;
import com.daltedex.baker.logger.LogUtils;

import java.util.ArrayList;

public class BakerRecordAccessor implements IRecordAccessor {

    private static final String TAG = "BakerRecordAccessor";

    private final BakerRecordDBHelper mDBHelper;

    public BakerRecordAccessor(Context context, String hostUserId) {
        mDBHelper = new BakerRecordDBHelper(context);
        mDBHelper.updateHostId(hostUserId);
    }

    /**
     * Appends the content of the first row whose path matches to the caller's builder and returns
     * true. With no matching row the builder is untouched and the result is false.
     */
    @Override
    public boolean readRecord(String path, StringBuilder content) {
        boolean ret = false;
        Cursor cursor = null;
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        try {
            cursor = db.rawQuery(getRawSQLForReadRecord(), new String[]{path});
            if (cursor != null && cursor.moveToFirst()) {
                content.append(cursor.getString(cursor.getColumnIndex(BakerRecordDBHelper.COLUMN_NAME_CONTENT)));
                LogUtils.log(ILogger.LogLevel.VERBOSE, TAG, String.format("readRecord: path=[%s], contentResult=[%s]", path, content));
                ret = true;
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    private String getRawSQLForReadRecord() {
        return String.format("SELECT * FROM %s WHERE %s = ?",
                mDBHelper.getTableName(), BakerRecordDBHelper.COLUMN_NAME_PATH);
    }

    /**
     * Writes the row as an upsert. Because path is the primary key, CONFLICT_REPLACE replaces an
     * existing row's content instead of failing. insertWithOnConflict returns -1 on failure, which
     * becomes false.
     */
    @Override
    public boolean saveRecord(RecordItem recordItem) {
        boolean ret = false;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(BakerRecordDBHelper.COLUMN_NAME_PATH, recordItem.path);
            contentValues.put(BakerRecordDBHelper.COLUMN_NAME_CONTENT, recordItem.content);
            long insertResult = db.insertWithOnConflict(mDBHelper.getTableName(), null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            ret = (insertResult != -1);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return ret;
    }

    /**
     * Removes the row for the record's path, using only the path. A path with no row still returns
     * true, because the count of deleted rows is not checked.
     */
    @Override
    public boolean deleteRecord(RecordItem recordItem) {
        boolean ret = false;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        try {
            db.delete(mDBHelper.getTableName(), String.format("%s = ?", BakerRecordDBHelper.COLUMN_NAME_PATH),
                    new String[]{recordItem.path});
            ret = true;
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return ret;
    }

    /**
     * Applies creates, then updates, then deletes. The first failing save or delete stops the
     * remaining steps and leaves the transaction unmarked, so endTransaction rolls back all of it.
     */
    @Override
    public boolean executeTransaction(ArrayList<RecordItem> createdRecordList, ArrayList<RecordItem> updateRecordList,
                                      ArrayList<RecordItem> deleteRecordList) {
        // Cleared only after every step ran without throwing, so an exception keeps it set and
        // makes the result false.
        boolean isExecuteTransactionError = true;
        boolean isOrdinaryError = false;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            for (RecordItem recordItem : createdRecordList) {
                if (!saveRecord(recordItem)) {
                    isOrdinaryError = true;
                    break;
                }
            }
            if (!isOrdinaryError) {
                for (RecordItem recordItem : updateRecordList) {
                    if (!saveRecord(recordItem)) {
                        isOrdinaryError = true;
                        break;
                    }
                }
            }
            if (!isOrdinaryError) {
                for (RecordItem recordItem : deleteRecordList) {
                    if (!deleteRecord(recordItem)) {
                        isOrdinaryError = true;
                        break;
                    }
                }
            }
            if (!isOrdinaryError) {
                db.setTransactionSuccessful();
            }
            isExecuteTransactionError = false;
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        } finally {
            // Commits if setTransactionSuccessful was called and otherwise rolls back. Running it
            // in finally also ends the transaction when a step throws.
            db.endTransaction();
        }
        return !isExecuteTransactionError && !isOrdinaryError;
    }

    /**
     * Appends to the caller's list every row whose path starts with the prefix, or every row when
     * the prefix is null or empty. It returns true only if at least one row was found, so a query
     * that works but matches nothing returns false. Example: prefix "groups/" becomes the pattern
     * "groups/%".
     */
    @Override
    public boolean listRecords(String pathListPrefix, ArrayList<RecordItem> listResult) {
        boolean ret = false;
        Cursor cursor = null;
        LogUtils.log(ILogger.LogLevel.VERBOSE, TAG, String.format("listRecords: pathPrefix=[%s]", pathListPrefix));
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        try {
            // The prefix is bound as an argument of the LIKE pattern
            cursor = db.rawQuery(getRawSQLForListRecords(pathListPrefix),
                    TextUtils.isEmpty(pathListPrefix) ? null : new String[]{pathListPrefix + "%"});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(BakerRecordDBHelper.COLUMN_NAME_PATH));
                    String content = cursor.getString(cursor.getColumnIndex(BakerRecordDBHelper.COLUMN_NAME_CONTENT));
                    LogUtils.log(ILogger.LogLevel.VERBOSE, TAG, String.format("listRecords: path=[%s], content=[%s]", path, content));
                    RecordItem recordItem = new RecordItem(path, content);
                    listResult.add(recordItem);
                } while (cursor.moveToNext());
                ret = true;
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * The empty-prefix form has no placeholder, which matches the null argument array that
     * listRecords passes in that case.
     */
    private String getRawSQLForListRecords(String pathListPrefix) {
        if (TextUtils.isEmpty(pathListPrefix)) {
            return String.format("SELECT * FROM %s", mDBHelper.getTableName());
        } else {
            return String.format("SELECT * FROM %s WHERE %s LIKE ?", mDBHelper.getTableName(),
                    BakerRecordDBHelper.COLUMN_NAME_PATH);
        }
    }

    /**
     * Clears only the current user's table.
     */
    @Override
    public boolean deleteAllRecords() {
        boolean ret = false;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        try {
            db.execSQL(getRawSQLForClearAllRecords());
            ret = true;
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return ret;
    }

    private String getRawSQLForClearAllRecords() {
        return String.format("DELETE FROM %s", mDBHelper.getTableName());
    }
}
