/*
 * Declares the handle an app holds for one micro call. Through it the app reads the peer, its role
 * and the call and talk states, answers and hangs up, drives talking and realtime sound, and
 * registers the callbacks that report state, talk and raw request events.
 */
package com.daltedex.telecom.voip;

/**
 * The handle of one micro call (a 1:1 walkie-talkie call), as IVoipCore.makeMicroCall returns it.
 * Its methods are called on the main thread.
 */
public interface MicroCallInterface {
    String getPeersideId();

    String getPeersideNumber();

    boolean isCaller();

    MicroCallState getMicroCallState();

    MicroCallTalkState getMicroTalkState();

    MicroCallDisconnectedState getMicroCallDisconnectedState();

    void answer() throws Exception;

    void hangup() throws Exception;

    void hangup(String reason) throws Exception;

    void playRecordedSoundRealtime(byte[] soundStream, boolean playLocal) throws Exception;

    void stopPlayRecordedSoundRealtime() throws Exception;

    void preAcquireTalk();

    void applyTalk();

    void releaseTalk() throws Exception;

    /**
     * Each of the three callback types takes this handle back as its first argument, so one
     * callback object can serve several calls.
     */
    void setMicroCallStateChangeCallback(MicroCallStateChangeCallbackInterface callCB);

    void setTalkStateChangeCallback(TalkStateChangeCallbackInterface talkCB);

    void setRawRequestCallback(RawRequestCallbackInterface rawRequestCB);

    void sendRawRequest(RawRequestType type, String msgContent);

    void playLocalAudio(byte[] wavStream);
}
