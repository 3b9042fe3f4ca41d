/*
 * One saved SIP dialog per peer. peerId carries @PrimaryKey, so it is the column the table is
 * keyed on and there is one row per peer. The other fields are plain values with getters and
 * setters. toContentValues hands the object to BaseDBInfo.getContentValues to become column
 * values.
 */
package com.daltedex.telecom.db.model;

import android.content.ContentValues;

import com.daltedex.telecom.db.annotation.PrimaryKey;

/**
 * The SIP dialog of a group call kept across restarts (call id, tags, ssrc id, csrc), one row per peer (group).
 */
public class PJSIPCallInfo extends BaseDBInfo {

    @PrimaryKey
    private String peerId;
    private String callId;
    private String localTag;
    private String remoteTag;
    /**
     * ssrcId and csrc are long, so values up to the full unsigned 32-bit range fit without turning
     * negative.
     */
    private long ssrcId;
    private long csrc;

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getLocalTag() {
        return localTag;
    }

    public void setLocalTag(String localTag) {
        this.localTag = localTag;
    }

    public String getRemoteTag() {
        return remoteTag;
    }

    public void setRemoteTag(String remoteTag) {
        this.remoteTag = remoteTag;
    }

    public long getSsrcId() {
        return ssrcId;
    }

    public void setSsrcId(long ssrcId) {
        this.ssrcId = ssrcId;
    }

    public long getCsrc() {
        return csrc;
    }

    public void setCsrc(long csrc) {
        this.csrc = csrc;
    }

    @Override
    public String toString() {
        // Lists every field, call id and tags included, for logging.
        return "PJSIPCallInfo{" + "peerId='" + peerId + '\'' + ", callId='" + callId + '\'' + ", localTag='" + localTag + '\''
                + ", remoteTag='" + remoteTag + '\'' + ", ssrcId=" + ssrcId + ", csrc=" + csrc + '}';
    }

    @Override
    public ContentValues toContentValues() {
        return getContentValues(this);
    }
}
