/*
 * Maps GroupInfo rows to and from a table named after that class, keyed by the groupId column,
 * through one shared instance. saveOrUpdate chooses between update and insert by first looking up
 * the id. transactionInsert runs that choice for a whole list inside one database transaction and
 * reports each group to the callback only after the transaction commits.
 */
package com.daltedex.telecom.db.sqlutils;

import android.database.Cursor;
import android.database.sqlite.SQLiteTransactionListener;

import com.daltedex.telecom.db.ITransactionCallback;
import com.daltedex.telecom.db.model.BaseDBInfo;
import com.daltedex.telecom.db.model.GroupInfo;
import com.daltedex.telecom.tools.debug.TLog;

import java.util.ArrayList;

public class GroupSqlUtil extends BaseSqlUtil<GroupInfo> {
    public static final String GROUP_MODEL_ID = "groupId";

    private static volatile GroupSqlUtil sInstance;

    /**
     * The path is used only when the instance is first created; later calls get the existing
     * instance whatever path they pass.
     */
    public static GroupSqlUtil getInstance(String filePath) {
        if (sInstance == null) {
            synchronized (GroupSqlUtil.class) {
                if (sInstance == null) {
                    sInstance = new GroupSqlUtil(filePath);
                }
            }
        }
        return sInstance;
    }

    /**
     * Drops the shared reference, so the next getInstance call builds a fresh instance from the
     * path it is given.
     */
    public static void release() {
        if (sInstance != null) {
            sInstance = null;
        }
    }

    private GroupSqlUtil(String databasePath) {
        super(databasePath);
    }

    @Override
    public GroupInfo cursorToModel(Cursor cu) {
        return getModel(new GroupInfo(), cu);
    }

    @Override
    public String[] getClounms() {
        return BaseDBInfo.getClounmsByClass(GroupInfo.class);
    }

    @Override
    public String getTableName() {
        return GroupInfo.class.getSimpleName();
    }

    @Override
    public String getIdColumn() {
        return GROUP_MODEL_ID;
    }

    /**
     * A found row is overwritten with the new values and a missing one is inserted, so repeated
     * saves of one groupId keep one row.
     */
    public void saveOrUpdate(GroupInfo t) {
        BaseDBInfo o = findById(t.getGroupId());
        if (o != null) {
            // 已存在，进行更新
            updateById(t.toContentValues(), t.getGroupId());
        } else {
            // 不存在，新增
            insert(t);
        }
    }

    public void transactionInsert(final ArrayList<GroupInfo> infoList, final ITransactionCallback callback) {
        db.beginTransactionWithListener(new SQLiteTransactionListener() {
            @Override
            public void onBegin() {

            }

            @Override
            public void onCommit() {
                // Runs only on commit, so callbacks fire after every group in the list has been
                // written; a null callback is skipped.
                for (GroupInfo info : infoList) {
                    if (null != callback) {
                        callback.onTransactionSuccessful(info.getGroupId(), info.getGroupUserIdList());
                    }
                }
            }

            @Override
            public void onRollback() {

            }
        });
        try {
            for (GroupInfo info : infoList) {
                saveOrUpdate(info);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            // 如果，db.setTransactionSuccessful()没有执行
            // 事务执行回滚，在endTransaction中执行
            db.endTransaction();
        }
    }
}
