/*
 * Turns message send and receive events into usage records sent through the WalkieTalkie callback.
 * Each public method fills a new map with keys from MessageUsageConsts and passes it with a path
 * to doUsageCollection. Two static maps pair events by unique id to measure latency.
 * onApplicationSendMessage stamps the time and onSDKSendSipMessage consumes it, while
 * onSDKReceivedBakerMessage stamps and onApplicationReceivedMessage consumes. The second call of
 * each pair records nothing unless the first ran for the same id.
 */
package com.daltedex.telecom.pivot.usage;

import android.text.TextUtils;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.pivot.sender.SendMessageAction;
import com.daltedex.telecom.tools.debug.TLog;

import java.util.HashMap;

import static com.daltedex.telecom.pivot.usage.MessageUsageConsts.*;

public class MessageUsageCollector {
    private static final String TAG = "MessageUsageCollector";

    /**
     * Send start times keyed by unique id, added by onApplicationSendMessage and removed by
     * onSDKSendSipMessage; ids that never reach the second call stay in the map.
     */
    private static HashMap<String, Long> sProcessTimeCostMapForSend = new HashMap<>(); //map of <unique_id, timestamp(ms)>
    /**
     * Receive start times keyed by unique id, filled by onSDKReceivedBakerMessage and drained by
     * onApplicationReceivedMessage.
     */
    private static HashMap<String, Long> sProcessTimeCostMapForReceive = new HashMap<>(); //map of <unique_id, timestamp(ms)>

    /**
     * 上屏发送消息时
     * @param recipientId
     * @param uniqueId
     * @param messageType
     * @param action
     */
    public static void onApplicationSendMessage(String recipientId, String uniqueId, int messageType,
                                                SendMessageAction action) {

        // A null action must be turned away here because action.toString() is called below; the
        // two GENERATE_* actions are skipped as well, so they are neither recorded nor timed.
        if (action == null || action == SendMessageAction.GENERATE_RES_MESSAGE ||
                action == SendMessageAction.GENERATE_LOCAL_MESSAGE) {

            TLog.w(TAG, "onApplicationSendMessage: ignore action=[%s]", action);
            return;
        }

        HashMap<String, Object> infoMap = new HashMap<>();
        infoMap.put(KEY_RECIPIENT_ID, recipientId);
        infoMap.put(KEY_UNIQUE_ID, uniqueId);
        infoMap.put(KEY_MESSAGE_TYPE, messageType);
        infoMap.put(KEY_SEND_ACTION, action.toString());
        // A repeated uniqueId overwrites the earlier stamp, so the time cost is measured from the
        // latest send.
        sProcessTimeCostMapForSend.put(uniqueId, System.currentTimeMillis());

        doUsageCollection(PATH_APPLICATION_SEND_MESSAGE, infoMap);
    }

    /**
     * 发送给服务器成功
     *
     * @param recipientId      接收者id
     * @param uniqueId         消息唯一id
     * @param messageType      消息类型
     * @param extraArgs        保留的其他参数
     */
    public static void onSDKSendSipMessage(String recipientId, String uniqueId, int messageType, Object extraArgs) {
        // With no stamped start time there is nothing to measure, so the event is not recorded at
        // all.
        if (!sProcessTimeCostMapForSend.containsKey(uniqueId)) {
            TLog.w(TAG, "onSDKSendSipMessage: uniqueId=[%s] does not find in map, return!!!", uniqueId);
            return;
        }

        final long receiveFromApplicationTimestamp = sProcessTimeCostMapForSend.get(uniqueId);
        // Removing the entry makes the pairing one-shot. For example, a stamp at 1000 ms reached
        // at 1250 ms records timecost 250, and a repeat call for the same id only logs a warning.
        sProcessTimeCostMapForSend.remove(uniqueId);

        HashMap<String, Object> infoMap = new HashMap<>();
        long timeCost = (System.currentTimeMillis() - receiveFromApplicationTimestamp);
        infoMap.put(KEY_RECIPIENT_ID, recipientId);
        infoMap.put(KEY_UNIQUE_ID, uniqueId);
        infoMap.put(KEY_TIMECOST, timeCost);
        infoMap.put(KEY_MESSAGE_TYPE, messageType);
        // A null extraArgs is left out of the map rather than stored as a null value.
        if (extraArgs != null) {
            infoMap.put(KEY_EXTRA_ARGS, extraArgs);
        }

        doUsageCollection(PATH_SDK_SEND_SIP_MESSAGE, infoMap);
    }

    /**
     * 注册回包
     * @param uniqueId
     * @param messageType
     * @param retCode
     * @param serverTimestamp
     */
    public static void onSDKReceivedRegResponse(String uniqueId, int messageType, int retCode, long serverTimestamp) {
        HashMap<String, Object> infoMap = new HashMap<>();
        infoMap.put(KEY_UNIQUE_ID, uniqueId);
        infoMap.put(KEY_REG_RET_CODE, retCode);
        infoMap.put(KEY_SERVER_TIMESTAMP, serverTimestamp);
        infoMap.put(KEY_MESSAGE_TYPE, messageType);

        doUsageCollection(PATH_SDK_RECEIVED_REG_RESPONSE, infoMap);
    }

    /**
     * 拉取烤箱消息失败
     * @param fromVersion
     * @param reason
     * @param extraInfo
     */
    public static void onSDKFetchBakerMessageError(long fromVersion, String reason, String extraInfo) {
        HashMap<String, Object> infoMap = new HashMap<>();
        infoMap.put(KEY_FROM_VERSION, fromVersion);
        infoMap.put(KEY_ERROR_REASON, reason);
        // TextUtils.isEmpty treats null and "" alike, so both leave extra_info out.
        if (!TextUtils.isEmpty(extraInfo)) {
            infoMap.put(KEY_EXTRA_INFO, extraInfo);
        }

        doUsageCollection(PATH_SDK_FETCH_BAKER_MESSAGE_ERROR, infoMap);
    }

    /**
     * SDK 解析消息失败
     */
    public static void onSDKParseBakerMessageFailed(long index, String from, String content) {
        HashMap<String, Object> infoMap = new HashMap<>();
        infoMap.put(KEY_CORRUPTED_INDEX, index);
        infoMap.put(KEY_SENDER_ID, from);
        infoMap.put(KEY_CORRUPTED_CONTENT, content);
        // Parse failures share the fetch-error path with onSDKFetchBakerMessageError and are told
        // apart by this fixed error_reason value.
        infoMap.put(KEY_ERROR_REASON, SDK_PARSE_MESSAGE_ERROR);

        doUsageCollection(PATH_SDK_FETCH_BAKER_MESSAGE_ERROR, infoMap);
    }

    /**
     * 拉取消息成功
     */
    public static void onSDKFetchBakerMessageSuccess(long fromVersion, long toVersion) {
        HashMap<String, Object> infoMap = new HashMap<>();
        infoMap.put(KEY_FROM_VERSION, fromVersion);
        infoMap.put(KEY_TO_VERSION, toVersion);

        doUsageCollection(PATH_SDK_FETCH_BAKER_MESSAGE_SUCCESS, infoMap);
    }

    /**
     * SDK 收到烤箱消息
     */
    public static void onSDKReceivedBakerMessage(String senderId, String uniqueId, int messageType, long serverTimestamp) {
        HashMap<String, Object> infoMap = new HashMap<>();
        infoMap.put(KEY_SENDER_ID, senderId);
        infoMap.put(KEY_UNIQUE_ID, uniqueId);
        infoMap.put(KEY_SERVER_TIMESTAMP, serverTimestamp);
        infoMap.put(KEY_MESSAGE_TYPE, messageType);

        // The stamp is taken before the callback check in doUsageCollection, so timing is kept
        // even when the record itself is dropped.
        sProcessTimeCostMapForReceive.put(uniqueId, System.currentTimeMillis());
        doUsageCollection(PATH_SDK_RECV_BAKER_MESSAGE, infoMap);
    }

    /**
     * 应用收到消息
     * @param senderId
     * @param uniqueId
     * @param messageType
     * @param extraArgs
     */
    public static void onApplicationReceivedMessage(String senderId, String uniqueId, int messageType, Object extraArgs) {
        if (!sProcessTimeCostMapForReceive.containsKey(uniqueId)) {
            TLog.w(TAG, "onApplicationReceivedMessage: uniqueId=[%s] does not find in map, return!!!", uniqueId);
            return;
        }

        final long receiveBakerMessageTimestamp = sProcessTimeCostMapForReceive.get(uniqueId);
        sProcessTimeCostMapForReceive.remove(uniqueId);

        HashMap<String, Object> infoMap = new HashMap<>();
        infoMap.put(KEY_SENDER_ID, senderId);
        infoMap.put(KEY_UNIQUE_ID, uniqueId);
        // The cost spans from the SDK receiving the message to the application receiving it, in
        // milliseconds.
        infoMap.put(KEY_TIMECOST, (System.currentTimeMillis() - receiveBakerMessageTimestamp));
        infoMap.put(KEY_MESSAGE_TYPE, messageType);
        if (extraArgs != null) {
            infoMap.put(KEY_EXTRA_ARGS, extraArgs);
        }

        doUsageCollection(PATH_APPLICATION_RECV_MESSAGE, infoMap);
    }

    /**
     * Both timing maps are updated before this check, so a missing callback drops only the record
     * and not the pairing state.
     */
    private static void doUsageCollection(String path, HashMap<String, Object> value) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.w(TAG, "doUsageCollection: IWalkieTalkieCallback is null, return!!!");
            return;
        }

        TLog.i(TAG, String.format("doUsageCollection: path=[%s], value=[%s]", path, value.toString()));
        WalkieTalkie.getCallback().record(path, value);
    }
}
