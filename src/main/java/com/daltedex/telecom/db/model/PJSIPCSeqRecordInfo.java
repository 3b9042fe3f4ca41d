package com.daltedex.telecom.db.model;

import android.content.ContentValues;

import com.daltedex.telecom.db.annotation.PrimaryKey;

/**
 * The last CSeq used for a kind of SIP message (local or remote), one row per record type.
 */
public class PJSIPCSeqRecordInfo extends BaseDBInfo {

    /**
     * recordType is the primary key, so each record type can have at most one row.
     */
    @PrimaryKey
    private String recordType;
    /**
     * A primitive int, so it is never null and holds 0 until it is set.
     */
    private int valueOfCSeq;

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public int getValueOfCSeq() {
        return valueOfCSeq;
    }

    public void setValueOfCSeq(int valueOfCSeq) {
        this.valueOfCSeq = valueOfCSeq;
    }

    @Override
    public String toString() {
        return "PJSIPCSeqRecordInfo{" + "recordType='" + recordType + '\'' + ", valueOfCSeq=" + valueOfCSeq + '}';
    }

    @Override
    public ContentValues toContentValues() {
        return getContentValues(this);
    }
}
