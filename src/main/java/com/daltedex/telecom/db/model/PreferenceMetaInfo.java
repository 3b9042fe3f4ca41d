/*
 * A string key/value row. key carries @PrimaryKey, so a key can have only one row; values of other
 * types are kept as strings by their callers.
 */
package com.daltedex.telecom.db.model;

import android.content.ContentValues;

import com.daltedex.telecom.db.annotation.PrimaryKey;

/**
 * One preference (key, value) of the SDK's preference database (andes_sdk_preference.db).
 */
public class PreferenceMetaInfo extends BaseDBInfo {

    @PrimaryKey
    private String key;
    private String value;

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
        return "PreferenceMetaInfo{" + "key='" + key + '\'' + ", value='" + value + '\'' + '}';
    }

    @Override
    public ContentValues toContentValues() {
        return getContentValues(this);
    }
}
