/* Stand-in for pjsua2's OnTalkStateParam (the product's own): talk floor change of a call; code is the answer to the
 * caller's own request (isRxResponse), releaseStatus why the server ended it, msgBody {"owner": talker}. */
package org.pjsip.pjsua2;

public class OnTalkStateParam {
    int code;
    boolean isRxResponse;
    String msgBody = "";
    String reason = "";
    long releaseStatus;
    daltedex_talk_state talkState = daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE;

    public int getCode() { return code; }
    public boolean getIsRxResponse() { return isRxResponse; }
    public String getMsgBody() { return msgBody; }
    public String getReason() { return reason; }
    public long getReleaseStatus() { return releaseStatus; }
    public daltedex_talk_state getTalkState() { return talkState; }
}
