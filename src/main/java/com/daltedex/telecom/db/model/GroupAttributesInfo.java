package com.daltedex.telecom.db.model;

import android.content.ContentValues;

import com.daltedex.telecom.db.annotation.PrimaryKey;

/**
 * A group level attribute, stored per (groupId, key). attrIndex is the INTEGER primary key: left null it
 * stays out of the insert and SQLite assigns it.
 */
public class GroupAttributesInfo extends BaseDBInfo {

    /**
     * Boxed so it can stay null and be left out of the insert. An int could never be null and
     * would always write a value, 0 when unset.
     */
    @PrimaryKey
    private Integer attrIndex;
    private String groupId;
    private String key;
    private String value;

    public Integer getAttrIndex() {
        return attrIndex;
    }

    public void setAttrIndex(Integer attrIndex) {
        this.attrIndex = attrIndex;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "GroupAttributesInfo{" + "attrIndex=" + attrIndex + ", groupId='" + groupId + '\'' + ", key='" + key + '\''
                + ", value='" + value + '\'' + '}';
    }

    @Override
    public ContentValues toContentValues() {
        return getContentValues(this);
    }
}
