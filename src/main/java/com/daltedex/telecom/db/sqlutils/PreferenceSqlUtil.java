/*
 * Keeps PreferenceMetaInfo rows in their own database file, in a table named after that class and
 * keyed by the key column. Unlike the path-based helpers, getInstance takes no argument because
 * the file name is fixed. saveOrUpdate updates the row for an existing key or inserts one for a
 * new key.
 */
package com.daltedex.telecom.db.sqlutils;

import android.database.Cursor;

import com.daltedex.telecom.db.model.BaseDBInfo;
import com.daltedex.telecom.db.model.PreferenceMetaInfo;

public class PreferenceSqlUtil extends BaseSqlUtil<PreferenceMetaInfo> {
    public static final String PREFERENCE_MODEL_ID = "key";
    /**
     * Passed to the base constructor, so every instance of this helper uses this one file.
     */
    public static final String PREFERENCE_DB_MAME = "andes_sdk_preference.db";

    private static volatile PreferenceSqlUtil sInstance;

    public static PreferenceSqlUtil getInstance() {
        if (sInstance == null) {
            synchronized (PreferenceSqlUtil.class) {
                if (sInstance == null) {
                    sInstance = new PreferenceSqlUtil();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only clears the shared reference; the next getInstance call builds a new instance on the
     * same file.
     */
    public static void release() {
        if (sInstance != null) {
            sInstance = null;
        }
    }

    private PreferenceSqlUtil() {
        super(PREFERENCE_DB_MAME);
    }

    @Override
    public PreferenceMetaInfo cursorToModel(Cursor cu) {
        return getModel(new PreferenceMetaInfo(), cu);
    }

    @Override
    public String[] getClounms() {
        return BaseDBInfo.getClounmsByClass(PreferenceMetaInfo.class);
    }

    @Override
    public String getTableName() {
        return PreferenceMetaInfo.class.getSimpleName();
    }

    @Override
    public String getIdColumn() {
        return PREFERENCE_MODEL_ID;
    }

    public void saveOrUpdate(PreferenceMetaInfo t) {
        // Entries are matched by key alone, so saving a key that already exists replaces the
        // stored values.
        BaseDBInfo o = findById(t.getKey());
        if (o != null) {
            // 已存在，进行更新
            updateById(t.toContentValues(), t.getKey());
        } else {
            // 不存在，新增
            insert(t);
        }
    }
}
