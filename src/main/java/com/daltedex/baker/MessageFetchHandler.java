/*
 * Polls the message server in pages through a state machine held in mFetchStage. IDLE allows a new
 * request, FETCHING covers the HTTP round trip, WAIT_FOR_ACK lasts until the host reports the
 * batch processed, and HALT is a timed pause after a full page. Requests arriving while busy only
 * set mHasPendingFetchRequest, and onNewMessageProcessed honours that flag by fetching again.
 * Responses are parsed into MessageItem lists and handed to IBakerCallback.
 */
package com.daltedex.baker;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.daltedex.baker.logger.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MessageFetchHandler implements IFetchHandler {

    private final static String TAG = "Baker##MessageFetchHandler";

    private final BakerInstance mBakerInstance;
    private IBakerCallback mBakerCallback;
    private final IDataFetcher mDataFetcher;

    private Handler mHandler;

    // TODO: multi-thread access, whether is it necessary to marking 'volatile'
    private MessageFetchStage mFetchStage = MessageFetchStage.IDLE;
    /**
     * Set when a fetch is requested while not IDLE, and cleared only when syncData actually starts
     * a fetch.
     */
    private boolean mHasPendingFetchRequest = false;
    private long mLastFromVersion = 0;

    MessageFetchHandler(final BakerInstance bakerInstance, final IDataFetcher dataFetcher) {
        super();
        mBakerInstance = bakerInstance;
        mDataFetcher = dataFetcher;
        mHandler = new Handler(Looper.getMainLooper());
    }

    void setNewMessageCallback(final IBakerCallback bakerCallback) {
        mBakerCallback = bakerCallback;
    }

    void onNewMessageFetchRequest() {
        LogUtils.log(TAG, "onNewMessageFetchRequest");

        // A busy handler only records the request; when idle, the stored message version from
        // IBakerAssist is the start point.
        if (mFetchStage != MessageFetchStage.IDLE) {
            LogUtils.log(TAG, String.format("handleRequestFetch: mFetchStage=[%s], return", mFetchStage));
            mHasPendingFetchRequest = true;
        } else {
            syncData(mBakerInstance.getBakerAssist().getMessageVersion());
        }
    }

    /**
     * version is the next start point after the host processed a batch. If the last request
     * started at 100, version 150 gives 50 >= MSG_REQUEST_COUNT, so the next fetch waits out HALT.
     * Version 120 refetches at once only if a request was pending; otherwise polling stops.
     */
    void onNewMessageProcessed(long version) {
        LogUtils.log(TAG, String.format("onNewMessageProcessed: version=[%d], lastFrom=[%d]", version, mLastFromVersion));
        // Resets to IDLE first so the syncData call below starts a fetch instead of only setting
        // the pending flag.
        mFetchStage = MessageFetchStage.IDLE;
        boolean hasExceedMaxRequestCount = (version - mLastFromVersion) >= BakerConstant.MSG_REQUEST_COUNT;
        if (!mHasPendingFetchRequest && !hasExceedMaxRequestCount) {
            LogUtils.log(TAG, "onNewMessageProcessed: no need to sync message again, since there is no new message, return!!!");
        } else if (hasExceedMaxRequestCount) {
            LogUtils.log(TAG, "onNewMessageProcessed: halt syncData task, return!!!");
            mFetchStage = MessageFetchStage.HALT;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtils.log(TAG, "onNewMessageProcessed: restart syncData from halt status");
                    mFetchStage = MessageFetchStage.IDLE;
                    // Uses the captured version after the delay; requests arriving during HALT
                    // only set the pending flag, which this call clears.
                    syncData(version);
                }
            }, BakerConstant.MSG_REQUEST_HALT_INTERVAL);
        } else {
            syncData(version);
        }
    }

    @Override
    public void syncData(long fromVersion) {
        LogUtils.log(TAG, String.format("syncData: fromVersion=[%d], mFetchStage=[%s]", fromVersion, mFetchStage));

        // Prevents overlapping fetches; the pending flag lets onNewMessageProcessed fetch again
        // later.
        if (mFetchStage != MessageFetchStage.IDLE) {
            mHasPendingFetchRequest = true;
        } else {
            mHasPendingFetchRequest = false;
            mLastFromVersion = fromVersion;
            mFetchStage = MessageFetchStage.FETCHING;
            mDataFetcher.fetchPatch(fromVersion, this);
        }
    }

    @Override
    public String getFetchUrl() {
        return mBakerInstance.getBakerAssist().getMessageServerAddr();
    }

    @Override
    public long parseFromVersion(JSONObject responseJson) {
        return responseJson.optLong(BakerConstant.START_VERSION);
    }

    /**
     * Derived from the response's start and count: start 100 with count 50 gives 150, while a
     * missing count gives 100, which onFetchDataResult treats as no new messages.
     */
    @Override
    public long parseToVersion(JSONObject responseJson) {
        long fromVersion = parseFromVersion(responseJson);
        long messageCount = responseJson.optLong(BakerConstant.REQUEST_COUNT);
        return fromVersion + messageCount;
    }

    @Override
    public long parseServerDispatchTimestamp(JSONObject responseJson) {
        return responseJson.optLong(BakerConstant.DISPATCH_TIMESTAMP);
    }

    @Override
    public String parseResponseContent(JSONObject responseJson) {
        return responseJson.optString(BakerConstant.CONTENT);
    }

    @Override
    public JSONObject formatRequestJsonObject(long fromVersion) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put(BakerConstant.USER_ID, mBakerInstance.getUserId());
            requestJson.put(BakerConstant.START_VERSION, fromVersion);
            requestJson.put(BakerConstant.REQUEST_COUNT, BakerConstant.MSG_REQUEST_COUNT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestJson;
    }

    @Override
    public void onFetchDataResult(long fromVersion, long toVersion, long serverDispatchTimestamp, String responseContent) {
        LogUtils.log(TAG, String.format("onFetchDataResult: fromVersion=[%d], toVersion=[%d], dataContent=[%s]",
                fromVersion, toVersion, responseContent));

        // Equal versions mean an empty page, so the stage returns to IDLE with no callback.
        // Non-empty content moves to WAIT_FOR_ACK before the callback, and the host then calls
        // onNewMessageProcessed.
        if (fromVersion != toVersion) {
            if (!TextUtils.isEmpty(responseContent)) {
                mFetchStage = MessageFetchStage.WAIT_FOR_ACK;

                if (mBakerCallback != null) {
                    ArrayList<MessageItem> messageItems = parseMessageContent(fromVersion, responseContent);
                    mBakerCallback.onNewMessagesReceived(fromVersion, toVersion, serverDispatchTimestamp, messageItems);
                }
            } else {
                onFetchDataError(fromVersion, FetchDataFailureType.PARSE_ERROR_EMPTY_CONTENT, null);
            }
        } else {
            mFetchStage = MessageFetchStage.IDLE;
        }
    }

    @Override
    public void onFetchDataError(long fromVersion, FetchDataFailureType retCode, String errorMessage) {
        // The stage returns to IDLE only when a callback is set; without one the error is dropped
        // and the stage is left unchanged.
        if (retCode != null && mBakerCallback != null) {
            mFetchStage = MessageFetchStage.IDLE;
            mBakerCallback.onFetchMessageError(fromVersion, retCode.toString(), errorMessage);
        }
    }

    /**
     * Bad items are reported one by one and skipped, so the list can be shorter than the page; an
     * unparsable array reports once and yields an empty list. With fromVersion 100, a bad third
     * entry reports "102".
     */
    private ArrayList<MessageItem> parseMessageContent(long fromVersion, String responseContent) {
        ArrayList<MessageItem> messageItems = new ArrayList<>();

        JSONArray requestArrayJson = null;
        try {
            requestArrayJson = new JSONArray(responseContent);
        } catch (JSONException e) {
            LogUtils.printStackTrace(TAG, e);
        }
        if (requestArrayJson == null) {
            mBakerCallback.onFetchMessageError(fromVersion, FetchDataFailureType.PARSE_MESSAGE_ARRAY_ERROR.toString(), responseContent);
        } else {
            for (int i = 0; i < requestArrayJson.length(); i++) {
                JSONObject messageRawItem = null;
                try {
                    messageRawItem = requestArrayJson.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (messageRawItem == null) {
                    mBakerCallback.onFetchMessageError(fromVersion, FetchDataFailureType.PARSE_MESSAGE_ITEM_ERROR.toString(), fromVersion + i + "");
                } else {
                    MessageItem messageItem = new MessageItem();
                    // ts is read as seconds and scaled to milliseconds; missing fields default to
                    // 0 or an empty string.
                    messageItem.timestamp = messageRawItem.optLong(BakerConstant.KEY_TIMESTAMP, 0) * 1000L;
                    messageItem.sequenceId = messageRawItem.optLong(BakerConstant.KEY_MSG_SEQ, 0);
                    messageItem.messageId = messageRawItem.optString(BakerConstant.KEY_MSG_ID, "");
                    String groupId = messageRawItem.optString(BakerConstant.KEY_GROUP_ID, "");
                    messageItem.peerId = parsePeerId(groupId, mBakerInstance.getUserId());
                    messageItem.messageContent = messageRawItem.optString(BakerConstant.KEY_MSG_CONTENT, "");
                    LogUtils.d(TAG, String.format("parseMessageContent: index=[%d], messageItem=[%s]", i, messageItem));
                    messageItems.add(messageItem);
                }
            }
        }
        return messageItems;
    }

    /**
     * Ids already containing GROUP_ID_POSTFIX are kept. Ids with an underscore lose every match of
     * userId, which replaceAll treats as a regular expression, and then all underscores, so user
     * "u1" with "u1_u2" yields "u2". Any other id gets the suffix appended.
     */
    private static String parsePeerId(String groupId, String userId) {
        if (!groupId.contains(BakerConstant.GROUP_ID_POSTFIX)) {
            return groupId.contains("_") ?
                    groupId.replaceAll(userId, "").replaceAll("_", "") :
                    groupId + BakerConstant.GROUP_ID_POSTFIX;
        } else {
            return groupId;
        }
    }

    enum MessageFetchStage {
        IDLE,
        FETCHING,
        WAIT_FOR_ACK,
        HALT
    }
}
