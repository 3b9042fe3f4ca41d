package com.daltedex.telecom.voip.engine;

/**
 * A member's transient status in a group: transientStatus 0 talker, 1 recorder (video); operation 0 start, 1 stop.
 */
public class TransientStatusUserInfo {
    public String userId;
    /**
     * ssrcId is the RTP synchronization source of the member's stream.
     */
    public long ssrcId;
    public int operation;
    public int transientStatus;

    @Override
    public String toString() {
        // Numbers stay raw, so operation and transientStatus read as 0 or 1.
        return "TransientStatusUserInfo{userId='" + userId + "', ssrcId=" + ssrcId + ", operation=" + operation
                + ", transientStatus=" + transientStatus + '}';
    }
}
