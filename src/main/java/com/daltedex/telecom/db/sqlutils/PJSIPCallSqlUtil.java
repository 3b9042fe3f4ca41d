/*
 * Persists PJSIPCallInfo rows in a table named after that class, keyed by peerId, through one
 * process-wide instance. saveOrUpdate keeps writes for the same peerId on a single row by updating
 * it when found and inserting otherwise.
 */
package com.daltedex.telecom.db.sqlutils;

import android.database.Cursor;

import com.daltedex.telecom.db.model.BaseDBInfo;
import com.daltedex.telecom.db.model.PJSIPCallInfo;

public class PJSIPCallSqlUtil extends BaseSqlUtil<PJSIPCallInfo> {
    public static final String PJSIPCALL_MODEL_ID = "peerId";

    private static volatile PJSIPCallSqlUtil sInstance;

    /**
     * Only the first call's path counts; later calls return the existing instance.
     */
    public static PJSIPCallSqlUtil getInstance(String databasePath) {
        if (sInstance == null) {
            synchronized (PJSIPCallSqlUtil.class) {
                if (sInstance == null) {
                    sInstance = new PJSIPCallSqlUtil(databasePath);
                }
            }
        }
        return sInstance;
    }

    /**
     * After this, the next getInstance call creates a new instance.
     */
    public static void release() {
        if (sInstance != null) {
            sInstance = null;
        }
    }

    private PJSIPCallSqlUtil(String databasePath) {
        super(databasePath);
    }

    @Override
    public PJSIPCallInfo cursorToModel(Cursor cu) {
        return getModel(new PJSIPCallInfo(), cu);
    }

    @Override
    public String[] getClounms() {
        return BaseDBInfo.getClounmsByClass(PJSIPCallInfo.class);
    }

    @Override
    public String getTableName() {
        return PJSIPCallInfo.class.getSimpleName();
    }

    @Override
    public String getIdColumn() {
        return PJSIPCALL_MODEL_ID;
    }

    /**
     * A null result from findById means no row for this peer yet, so the record is inserted.
     */
    public void saveOrUpdate(PJSIPCallInfo t) {
        BaseDBInfo o = findById(t.getPeerId());
        if (o != null) {
            // 已存在，进行更新
            updateById(t.toContentValues(), t.getPeerId());
        } else {
            // 不存在，新增
            insert(t);
        }
    }
}
