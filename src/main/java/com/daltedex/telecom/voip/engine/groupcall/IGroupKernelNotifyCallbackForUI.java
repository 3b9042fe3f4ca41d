/*
 * Public counterpart of the internal notify callbacks. Methods tied to a particular call take a
 * leading GroupCallInterface, while the video events and onReceiverTalkerInfo take only the group
 * id. There is no method for transient group status.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.voip.RawRequestType;

import org.pjsip.pjsua2.ErrorCategory;

public interface IGroupKernelNotifyCallbackForUI {

    void onReceiveRawRequest(GroupCallInterface groupCall, RawRequestType requestType, String param);

    void onErrorReport(GroupCallInterface groupCall, ErrorCategory errorCategory, int callId, int errorCode);

    void onNeedAdditionalOfflineVoice(GroupCallInterface groupCall, long startTime, long endTime, boolean isFinished);

    void onVideoInGroupStart(String groupId);

    void onVideoInGroupEnd(String groupId, int reason);

    void onWatchingVideoStart(String groupId, String member);

    void onWatchingVideoEnd(String groupId, String member, int reason);

    void onInComingVideoStart(String groupId, String member);

    void onInComingVideoEnd(String groupId, String member, int reason);


    /**
     * Carries both the call object and the group id, with the talker given as a long userId.
     */
    void onNotifyTalker(GroupCallInterface groupCall, String groupId, long userId, long timeLength, boolean isLocalTalk);

    void onReceiverTalkerInfo(String groupId, String talker, boolean isLocalTalk);

    void onRecordSoundCallback(GroupCallInterface groupCall, String groupId, byte[] data, long startTime, long endTime, boolean isLast, boolean isSenderFinish, long version, long speakId, boolean isRet);
}
