/*
 * Callbacks from the SDK into the app. They cover initialization and unregistering, creating and
 * joining groups, talking and listening, message appends and transfers, sound playback and
 * recording, calls, video in groups, log upload and analytics records. getUserAgent is the one
 * method that returns a value to the SDK rather than reporting an event.
 */
package com.daltedex.telecom;

import java.util.HashMap;
import java.util.List;

/**
 * What the SDK tells the app: set by {@link WalkieTalkie#initialize}, called mostly from StateDriver.
 */
public interface IWalkieTalkieCallback {
    void onSuccessfullyInitialized();

    void onInitializeFailed();

    void onUnregister();

    /**
     * The createHandle matches the one later passed to onJoinedGroup, which lets the app tie
     * either outcome back to its create request.
     */
    void onCreateGroupFailed(int createHandle, int errorCode);

    void onJoinedGroup(int createHandle, String groupId, String invitedUserId, String inviteCode);

    void onJoinGroupFailed(String groupId, int errorCode);

    void onRemovedFromGroup(String groupId);

    void onGroupMetaChanged(String groupId);

    void onBeginTalk(String groupId);

    void onEndTalk(String groupId, int status);

    void onBeginListen(String groupId);

    void onEndListen(String groupId, int status);

    /**
     * lastIndex is the index of the newest message appended to the group.
     */
    void onGroupMessageAppend(String groupId, long lastIndex);

    void onTransientMessageAppend(String groupId, String message);

    void onBeginPlaybackSound(String groupId);

    void onEndPlaybackSound(String groupId, int status);

    void onBeginPlayLocalSound(String localPath);

    void onEndPlayLocalSound(String localPath, int status);

    void onSentMessage(String groupId, long messageIndex, int status);

    void onDownloadMessage(String groupId, long messageIndex, int status);

    void onEndAsyncSound(String groupId, int status);

    void onBeginAsyncSound(String groupId);

    void onEndRecord(int duration, int status);

    void uploadVoipState(List<String> list);

    void onUploadLogSuccessfully();

    void onUploadLogFailed();

    void onPushMessage(String jsonMessage);

    void onIncomingCall(int callId, int code, String fromId, boolean selfCreated, String data);

    void onIncomingCallInfo(String info);

    void onCallQualityChange(int callId, boolean isBad);

    void onCallStatusChanged(int callId, int status, int reason, String data);

    /**
     * There are two record overloads: a single type/key/value, or a path with a map of values.
     */
    void record(String type, String key, String value);

    void record(String path, HashMap<String, Object> values);

    /**
     * This is the only callback that supplies data to the SDK instead of receiving it.
     */
    String getUserAgent();

    void onVideoInGroupStart(String groupId);

    void onVideoInGroupEnd(String groupId, int status);

    void onInComingVideoStart(String groupId, String peerId);

    void onInComingVideoEnd(String groupId, String peerId, int status);

    void onWatchingVideoStart(String groupId, String byUserId);

    void onWatchingVideoEnd(String groupId, String byUserId, int status);
}
