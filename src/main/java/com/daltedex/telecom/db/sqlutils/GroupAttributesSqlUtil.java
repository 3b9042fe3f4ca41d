/*
 * Stores group attribute rows in a fixed table named after the GroupAttributesInfo class, with
 * attrIndex as the id column. It uses the same single-instance pattern as the chat store, and it
 * adds an upsert that finds a matching row by arbitrary column values.
 */
package com.daltedex.telecom.db.sqlutils;

import android.database.Cursor;

import com.daltedex.telecom.db.model.BaseDBInfo;
import com.daltedex.telecom.db.model.GroupAttributesInfo;

import java.util.List;
import java.util.Map;

public class GroupAttributesSqlUtil extends BaseSqlUtil<GroupAttributesInfo> {
    public static final String GROUP_ATTRIBUTES_MODEL_ID = "attrIndex";
    private static volatile GroupAttributesSqlUtil sInstance;

    /**
     * databaseName is used only when the instance is first created.
     */
    public static GroupAttributesSqlUtil getInstance(String databaseName) {
        if (sInstance == null) {
            synchronized (GroupAttributesSqlUtil.class) {
                if (sInstance == null) {
                    sInstance = new GroupAttributesSqlUtil(databaseName);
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

    private GroupAttributesSqlUtil(String dbName) {
        super(dbName);
    }

    @Override
    public GroupAttributesInfo cursorToModel(Cursor cu) {
        GroupAttributesInfo groupAttributesInfo = new GroupAttributesInfo();
        return getModel(groupAttributesInfo, cu);
    }

    @Override
    public String[] getClounms() {
        return BaseDBInfo.getClounmsByClass(GroupAttributesInfo.class);
    }

    @Override
    public String getTableName() {
        return GroupAttributesInfo.class.getSimpleName();
    }

    @Override
    public String getIdColumn() {
        return GROUP_ATTRIBUTES_MODEL_ID;
    }

    /**
     * The three-argument findByProps(param, null, null) applies, so the lookup uses this class's
     * own table, and a null or empty param matches every row.
     */
    public void saveOrUpdate(Map<String, String> param, GroupAttributesInfo info) {
        List<GroupAttributesInfo> members = findByProps(param);
        if (members != null && members.size() > 0) {
            // Only the first match is updated, keyed by its attrIndex, so if several rows match,
            // the others stay unchanged.
            updateById(info.toContentValues(), members.get(0).getAttrIndex());
        } else {
            insert(info);
        }
    }
}
