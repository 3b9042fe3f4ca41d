/*
 * Stand-in for pjsua2's Call: a call of an Account, to a peer or into a group (a micro call carrying a group
 * body, or to a known group id). makeCall/makeMicroCall go CALLING -> (EARLY 180 for a peer) -> CONNECTING ->
 * CONFIRMED, then onCallMediaState; hangup goes DISCONNECTED -> onStreamDestroyed -> onCallRecycled. applyTalk
 * asks the stand-in server for the talk floor (onTalkState), sendRTP goes to the peers of the group. State seen by
 * getInfo() changes when the callback is made, so a callback always reads its own state.
 */
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Call {
    final Account acc;
    volatile int id = pjsua2.INVALID_ID;
    private int externalId;
    volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    volatile pjsip_status_code lastCode = pjsip_status_code.PJSIP_SC_TRYING;
    volatile String lastReason = "", remoteUri = "", remoteContact = "", callId = "", localTag = "", remoteTag = "";
    volatile daltedex_talk_state talk = daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE;
    volatile long confirmedAt, ssrc, ssrcId = SipStandIn.randomId(), csrc;
    volatile boolean incoming, deleted, speaker, silent, videoOpen;
    int audioCount = 1, videoCount, videoWin = pjsua2.INVALID_ID;
    final Map<Long, Integer> videoWins = new ConcurrentHashMap<>();
    CallOpParam delParam = new CallOpParam();
    PjMediaCodecInfo codec;
    String fec = "";

    public Call(Account acc) {
        this.acc = acc;
    }

    /** Takes over an existing call (an incoming one) by its id. */
    public Call(Account acc, int callId) {
        this.acc = acc;
        id = callId;
        Call old = SipStandIn.CALLS.put(callId, this);
        if (old != null && old != this) {
            state = old.state;
            lastCode = old.lastCode;
            lastReason = old.lastReason;
            remoteUri = old.remoteUri;
            remoteContact = old.remoteContact;
            this.callId = old.callId;
            localTag = old.localTag;
            remoteTag = old.remoteTag;
            talk = old.talk;
            confirmedAt = old.confirmedAt;
            ssrc = old.ssrc;
            ssrcId = old.ssrcId;
            incoming = old.incoming;
            audioCount = old.audioCount;
            videoCount = old.videoCount;
            videoWin = old.videoWin;
        }
    }

    // ---- dialog ----

    public void makeCall(String dstUri, CallOpParam prm) { dial(dstUri, prm); }
    public void makeMicroCall(String dstUri, CallOpParam prm) { dial(dstUri, prm); }

    private void dial(String dstUri, CallOpParam prm) {
        if (id != pjsua2.INVALID_ID) throw new IllegalStateException("call " + id + " was already made");
        audioCount = prm.opt.audioCount;
        videoCount = prm.opt.videoCount;
        remoteUri = dstUri;
        callId = SipStandIn.newCallId();
        localTag = SipStandIn.newTag();
        id = SipStandIn.newCall(this);
        SipStandIn.dial(this, dstUri, prm.txOption);
    }

    /** Takes up a dialog that the server still has (after a restart): CONFIRMED at once, no callbacks. */
    public void recoverCall(String localUri, String localTag, String remoteUri, String remoteTag, String callId,
                            long ssrc, long ssrcId, long csrc) {
        if (id != pjsua2.INVALID_ID) throw new IllegalStateException("call " + id + " was already made");
        this.localTag = localTag;
        this.remoteUri = remoteUri;
        this.remoteContact = "<" + remoteUri + ">";
        this.remoteTag = remoteTag;
        this.callId = callId;
        this.ssrc = ssrc;
        this.ssrcId = ssrcId;
        this.csrc = csrc;
        state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
        lastCode = pjsip_status_code.PJSIP_SC_OK;
        lastReason = "OK";
        confirmedAt = System.currentTimeMillis();
        id = SipStandIn.newCall(this);
        SipStandIn.recover(this, remoteUri);
    }

    public void answer(CallOpParam prm) {
        int code = prm.statusCode == null ? 200 : prm.statusCode.swigValue();
        if (id == pjsua2.INVALID_ID || !incoming) throw new IllegalStateException("no incoming call to answer");
        SipStandIn.answer(this, code, prm.reason.isEmpty() ? SipStandIn.reason(code) : prm.reason);
    }

    public void hangup(CallOpParam prm) {
        if (id == pjsua2.INVALID_ID || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) return;
        int code = hangupCode(prm);
        SipStandIn.hangup(this, code, prm.reason.isEmpty() ? SipStandIn.reason(code) : prm.reason, false);
    }

    private int hangupCode(CallOpParam prm) {
        if (prm.statusCode != null) return prm.statusCode.swigValue();
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) return 200;
        return incoming ? 603 : 487;
    }

    public void setOpParamOfDel(CallOpParam prm) { delParam = prm; }

    /** Drops the object; a call still up is hung up silently (with the setOpParamOfDel param). */
    public void delete() {
        deleted = true;
        if (id != pjsua2.INVALID_ID && SipStandIn.CALLS.remove(id, this) && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            SipStandIn.hangup(this, hangupCode(delParam), SipStandIn.reason(hangupCode(delParam)), true);
        }
    }

    // ---- what the call is ----

    public int getId() { return id; }
    public int getExternalId() { return externalId; }
    public void setExternalId(int v) { externalId = v; }

    public CallInfo getInfo() {
        CallInfo i = new CallInfo();
        i.callIdString = callId;
        i.state = state;
        // This strips the enum prefix, so a disconnected call reads DISCONNECTED, while pjsip's
        // own state name for it is DISCONNCTD.
        i.stateText = state.name().substring("PJSIP_INV_STATE_".length());
        i.lastStatusCode = lastCode;
        i.lastReason = lastReason;
        i.remoteUri = remoteUri;
        i.remoteContact = remoteContact;
        i.talkState = talk;
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            for (int k = 0; k < audioCount + videoCount; k++) {
                CallMediaInfo m = new CallMediaInfo();
                m.index = k;
                if (k >= audioCount) {
                    m.type = pjmedia_type.PJMEDIA_TYPE_VIDEO;
                    m.videoIncomingWindowId = videoWin;
                    m.videoCapDev = VidDevManager.FRONT;
                }
                i.media.add(m);
            }
        }
        return i;
    }

    public Media getMedia(int index) {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || index >= audioCount) return null;
        AudioMedia m = new AudioMedia();
        m.call = this;
        return m;
    }

    public SipCallMetadata getSipMetaData() {
        SipCallMetadata m = new SipCallMetadata();
        m.callId = callId;
        m.localTag = localTag;
        m.remoteTag = remoteTag;
        m.ssrc = ssrc;
        m.ssrcId = ssrcId;
        return m;
    }

    /** Stream counters: a live audio stream sends and receives one packet per 20 ms. */
    public StreamStat getStreamStat(long mediaIndex) {
        // The mediaIndex argument is ignored, and the counters come from the time elapsed, while
        // pjsua2 reads them from the RTCP session of the chosen stream.
        StreamStat s = new StreamStat();
        s.rtcp.rxStat.pkt = s.rtcp.txStat.pkt = packets();
        return s;
    }

    private long packets() {
        return confirmedAt == 0 ? 0 : (System.currentTimeMillis() - confirmedAt) / 20;
    }

    public TalkAudioStat getTalkAudioStat() {
        TalkAudioStat s = new TalkAudioStat();
        s.recvPkt = s.sendPkt = packets();
        return s;
    }

    public SipRequestStat getSipRequestStat() { return new SipRequestStat(); }
    public VideoStreamStat getVideoStreamStat(long ssrcId) { return new VideoStreamStat(); }

    // ---- talk, RTP, requests ----

    public void applyTalk(TalkOpParam prm) {
        SipStandIn.talk(this, prm.operate == TalkOperate.TALK_OPERATE_ACQUIRE);
    }

    public void requestWarmUpMedia() { }

    public void sendRTP(SendRTPParam p) {
        SendRTPParam copy = new SendRTPParam();
        copy.msgBody = p.msgBody == null ? new byte[0] : p.msgBody.clone();
        copy.seq = p.seq;
        copy.ssrc = p.ssrc;
        copy.ssrcId = p.ssrcId;
        copy.ts = p.ts;
        copy.type = p.type;
        SipStandIn.rtp(this, copy);
    }

    public void sendRequestUseAccRoute(CallSendRequestParam p) { SipStandIn.request(this, p.txOption, false); }
    public void sendRequestWithB64Body(CallSendRequestParam p) { SipStandIn.request(this, p.txOption, true); }
    public void sendTransparentInfo(SendInfoRequestParam p) { SipStandIn.transparent(this, p.txOption.msgBody); }

    public void send3rdPartyVideoRequest(String json) {
        SipStandIn.toRoom(this, "application/json;schema=3rdparty-video", json);
    }

    public void setGroupUserProfile(boolean silent, CallOpParam prm) {
        this.silent = silent;
        SipStandIn.request(this, prm.txOption, false);
    }

    public void setExternalParams(int callId, long ssrc, long ssrcId, long csrc, PjMediaCodecInfo codec, String fec) {
        this.ssrc = ssrc;
        this.ssrcId = ssrcId;
        this.csrc = csrc;
        this.codec = codec;
        this.fec = fec == null ? "" : fec;
    }

    public void setStreamPostkidAddr(long mediaIndex, String addr, int port, float rate) { }
    public void setCallSpeaker(boolean on) { speaker = on; }

    // ---- video in a group ----

    public void openVideo(long csrc) { videoOpen = true; }
    public void closeVideo() { videoOpen = false; }

    /** Watches a member's video stream: it gets a window (getVideoWinId) and soon onCallMediaEvent LOAD_FINISHED. */
    public void applyVideo(long ssrcId) {
        videoWins.computeIfAbsent(ssrcId, k -> SipStandIn.newWindow());
        SipStandIn.watch(this, ssrcId);
    }

    public void releaseVideo(long ssrcId) { videoWins.remove(ssrcId); }
    public int getVideoWinId(long ssrcId) { return videoWins.getOrDefault(ssrcId, pjsua2.INVALID_ID); }

    // ---- made by the engine when it calls back (on the callback's thread) ----

    void fire(pjsip_inv_state s, int code, String reason, String contact, String body) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) return;
        state = s;
        lastCode = SipStandIn.status(code);
        lastReason = reason;
        if (!contact.isEmpty()) remoteContact = contact;
        if (s == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            confirmedAt = System.currentTimeMillis();
            if (videoCount > 0 && videoWin == pjsua2.INVALID_ID) videoWin = SipStandIn.newWindow();
        }
        OnCallStateParam p = new OnCallStateParam();
        p.contact = contact;
        p.body = body;
        p.e.body.tsxState.tsx.statusCode = code;
        p.e.body.tsxState.src.rdata.wholeMsg = "SIP/2.0 " + code + " " + reason + "\r\nCall-ID: " + callId
                + (contact.isEmpty() ? "" : "\r\nContact: " + contact) + "\r\n\r\n" + body;
        onCallState(p);
    }

    void talk(daltedex_talk_state s, boolean rx, int code, long releaseStatus, String body) {
        if (!rx && s == talk) return;
        talk = s;
        OnTalkStateParam p = new OnTalkStateParam();
        p.talkState = s;
        p.isRxResponse = rx;
        p.code = code;
        p.reason = rx ? SipStandIn.reason(code) : "";
        p.releaseStatus = releaseStatus;
        p.msgBody = body;
        onTalkState(p);
    }

    // ---- callbacks (the subclass overrides them) ----

    public void onCallState(OnCallStateParam prm) { }
    public void onCallMediaState(OnCallMediaStateParam prm) { }
    public void onCallMediaEvent(OnCallMediaEventParam prm) { }
    public void onCallQualityChange(OnCallQualityChangeParam prm) { }
    public void onRecordAudio(OnRecordAudioParam prm) { }
    public void onSendRecordAudio(OnSendRecordAudioParam prm) { }
    public void onTalkPrompt(OnTalkPromptParam prm) { }
    public void onErrorReport(OnErrorReportParam prm) { }
    public void on3rdPartyVideo(On3rdPartyVideoParam prm) { }
    public void onTalkState(OnTalkStateParam prm) { }
    public void onReceiveGroupInfo(OnGroupInfoParam prm) { }
    public void onNotifyTalker(OnNotifyTalkerParam prm) { }
    public void onCallRecycled(OnCallRecycledParam prm) { }
    public void onStreamDestroyed(OnStreamDestroyedParam prm) { }
}
