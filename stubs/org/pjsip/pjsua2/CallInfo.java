/* Stand-in for pjsua2's CallInfo: a snapshot of a call, made by Call.getInfo(). */
package org.pjsip.pjsua2;

public class CallInfo {
    String callIdString = "";
    String lastReason = "";
    pjsip_status_code lastStatusCode = pjsip_status_code.PJSIP_SC_TRYING;
    CallMediaInfoVector media = new CallMediaInfoVector();
    String remoteContact = "";
    String remoteUri = "";
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    String stateText = "";
    daltedex_talk_state talkState = daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE;

    public String getCallIdString() { return callIdString; }
    public String getLastReason() { return lastReason; }
    public pjsip_status_code getLastStatusCode() { return lastStatusCode; }
    public CallMediaInfoVector getMedia() { return media; }
    public String getRemoteContact() { return remoteContact; }
    public String getRemoteUri() { return remoteUri; }
    public pjsip_inv_state getState() { return state; }
    public String getStateText() { return stateText; }
    public daltedex_talk_state getTalkState() { return talkState; }
}
