/*
 * Declares the operations the SDK drives the VoIP core with, and takes group making and joining
 * from IGroupOperationDelegate. Ordinary calls are named by an int cid, which later calls pass
 * back to accept, hang up, send digits, record and query them. A micro call instead comes back as
 * a MicroCallInterface wired to the three callbacks given. Messages and offline voice take a
 * requestId from the caller.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.actionmanager.playback.PlaybackProgressChangeListener;
import com.daltedex.telecom.voip.MicroCallInterface;
import com.daltedex.telecom.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.telecom.voip.RawRequestCallbackInterface;
import com.daltedex.telecom.voip.TalkStateChangeCallbackInterface;
import com.daltedex.telecom.voip.UserInfo;
import com.daltedex.telecom.voip.engine.groupcall.IGroupOperationDelegate;
import com.daltedex.telecom.voip.util.EdgeSelector;

import java.util.Map;

/**
 * The VoIP core as the SDK drives it (KernelProxy): the account, 1:1 calls, micro calls, groups, messages,
 * offline voice and options. The calls are handed to the kernel thread.
 */
public interface IVoipCore extends IGroupOperationDelegate {

    /**
     * Thrown when the engine does not answer in time (no edge server answered, the transport did not come up).
     */
    class VoipTimeoutException extends Exception {
        /**
         * The only constructor takes no arguments, so the exception carries no message or cause.
         */
        public VoipTimeoutException() {
        }
    }

    void setAccountInfo(UserInfo userInfo);

    void accountError();

    void deinitCore();

    boolean isOnline();

    void setBusyStatus(boolean busy);

    void notifyNetworkChange();

    void notifyCpuAcquired();

    void setEdgeServers(EdgeSelector.StunServer[] servers);

    void switchDebugLog(boolean show);

    boolean setOption(int category, OptionParam optionParam);

    /**
     * Same shape as setOption with a cid added to pick one call; both return a boolean result.
     */
    boolean setCallOption(int cid, int category, OptionParam optionParam);

    void setCarrierInfo(String carrierAttr, String carrierName);

    void sendQueryMessage();

    /**
     * The options may add INVITE headers or mark the call as an echo seek.
     */
    MicroCallInterface makeMicroCall(String userId, String peer, MicroCallStateChangeCallbackInterface microCallStateChangeCallback,
                                     TalkStateChangeCallbackInterface talkStateChangeCallback,
                                     RawRequestCallbackInterface rawRequestCallback, OutgoingCallOptions options);

    void makeCall(int type, String peer, int callId, boolean callback, String domain, String options);

    void makeCallbackCall(int cid);

    void convertCall(String phoneNumber);

    void acceptCall(int cid);

    void hangUp(int type, int cid);

    void playDigits(char digit, int cid);

    /**
     * Reads one call by its cid; the call's id comes back as a String, unlike the int cid.
     */
    String getCallId(int cid);

    int getCallType(int cid);

    int getCallCategory(int cid);

    int getCallStatus(int cid);

    void startRecord(int cid, String fileName);

    void stopRecord(int cid);

    void sendMessage(String recipient, String content, int requestId);

    /**
     * The second form adds extra headers; both forms take a requestId.
     */
    void sendMessage(String recipient, String content, Map<String, String> additionalHeaders, int requestId);

    void sendOfflineVoice(String rcpt, String message, int requestId);

    void startRecordOfflineVoice(String userData);

    /**
     * isAbort tells an aborted recording apart from a normal stop.
     */
    void stopRecordOfflineVoice(boolean isAbort);

    long getAudioDuration(byte[] soundStream);

    /**
     * callInterfaceId names the call the sound belongs to; playback progress goes to
     * playbackListener.
     */
    void startPlayRecordSoundLocal(byte[] soundStream, String callInterfaceId, PlaybackProgressChangeListener playbackListener)
            throws Exception;

    void stopPlayRecordSoundLocal() throws Exception;
}
