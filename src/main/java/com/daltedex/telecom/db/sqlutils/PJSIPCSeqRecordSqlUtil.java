/*
 * Stores PJSIPCSeqRecordInfo rows in a table named after that class, keyed by the recordType
 * column, through one lazily created shared instance. saveOrUpdate writes a record by updating the
 * row with the same recordType or inserting a new one.
 */
package com.daltedex.telecom.db.sqlutils;

import android.database.Cursor;

import com.daltedex.telecom.db.model.BaseDBInfo;
import com.daltedex.telecom.db.model.PJSIPCSeqRecordInfo;

public class PJSIPCSeqRecordSqlUtil extends BaseSqlUtil<PJSIPCSeqRecordInfo> {
    public static final String PJSIPCSEQ_RECORD_MODEL_ID = "recordType";

    private static volatile PJSIPCSeqRecordSqlUtil sInstance;

    /**
     * Double-checked locking on the volatile field builds at most one instance even under
     * concurrent first calls; the path from later calls is ignored.
     */
    public static PJSIPCSeqRecordSqlUtil getInstance(String databasePath) {
        if (sInstance == null) {
            synchronized (PJSIPCSeqRecordSqlUtil.class) {
                if (sInstance == null) {
                    sInstance = new PJSIPCSeqRecordSqlUtil(databasePath);
                }
            }
        }
        return sInstance;
    }

    public static void release() {
        if (sInstance != null) {
            sInstance = null;
        }
    }

    private PJSIPCSeqRecordSqlUtil(String databasePath) {
        super(databasePath);
    }

    @Override
    public PJSIPCSeqRecordInfo cursorToModel(Cursor cu) {
        return getModel(new PJSIPCSeqRecordInfo(), cu);
    }

    @Override
    public String[] getClounms() {
        return BaseDBInfo.getClounmsByClass(PJSIPCSeqRecordInfo.class);
    }

    @Override
    public String getTableName() {
        return PJSIPCSeqRecordInfo.class.getSimpleName();
    }

    @Override
    public String getIdColumn() {
        return PJSIPCSEQ_RECORD_MODEL_ID;
    }

    /**
     * The lookup and the write are two separate calls with no transaction around them.
     */
    public void saveOrUpdate(PJSIPCSeqRecordInfo t) {
        BaseDBInfo o = findById(t.getRecordType());
        if (o != null) {
            // 已存在，进行更新
            updateById(t.toContentValues(), t.getRecordType());
        } else {
            // 不存在，新增
            insert(t);
        }
    }
}
