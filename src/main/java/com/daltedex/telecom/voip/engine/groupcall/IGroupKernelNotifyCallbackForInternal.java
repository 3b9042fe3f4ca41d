/*
 * Declares package-private notification callbacks for a group call. They cover talker reports,
 * recorded sound chunks, raw requests, error reports, requests for offline voice, video start and
 * end events, and transient group status. None of them takes a GroupCallInterface, unlike the
 * public UI variant.
 */
package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.voip.RawRequestType;

import org.pjsip.pjsua2.ErrorCategory;

interface IGroupKernelNotifyCallbackForInternal {

    /**
     * Here the talker is a long id, while onReceiverTalkerInfo gives the owner as a String with an
     * isMe flag.
     */
    void onNotifyTalker(String groupId, long talkerId, long timeLength, boolean isLocalTalk);

    void onRecordSoundCallback(String groupId, byte[] data, long startTime, long endTime, boolean isLast, boolean isSenderFinish, long version, long speakId, boolean isRet);

    void onReceiveRawRequest(RawRequestType requestType, String requestParam);

    void onErrorReport(ErrorCategory errorCategory, int callId, int errorCode);

    void onNeedAdditionalOfflineVoice(long startTime, long endTime, boolean isFinished);

    void onVideoInGroupStart(String groupId);

    void onVideoInGroupEnd(String groupId, int reason);

    void onWatchingVideoStart(String groupId, String member);

    void onWatchingVideoEnd(String groupId, String member, int reason);

    void onInComingVideoStart(String groupId, String member);

    void onInComingVideoEnd(String groupId, String member, int reason);

    /**
     * The encode id is a String and the decode id a long.
     */
    void onGroupTransientStatusUpdated(String groupId, int videoStatus, int memberCount, String channelEncodeId, long channelDecodeId);

    void onReceiverTalkerInfo(String groupId, String ownerUserId, boolean isMe);
}
