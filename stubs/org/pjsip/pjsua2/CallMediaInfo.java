/* Stand-in for pjsua2's CallMediaInfo: one media line of a call. */
package org.pjsip.pjsua2;

public class CallMediaInfo {
    long index;
    pjmedia_type type = pjmedia_type.PJMEDIA_TYPE_AUDIO;
    pjsua_call_media_status status = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
    int videoIncomingWindowId = pjsua2.INVALID_ID;
    int videoCapDev = pjsua2.INVALID_ID;

    public long getIndex() { return index; }
    public pjmedia_type getType() { return type; }
    public pjsua_call_media_status getStatus() { return status; }
    public int getVideoIncomingWindowId() { return videoIncomingWindowId; }
    public int getVideoCapDev() { return videoCapDev; }
}
