/*
 * Bridges the baker library to the app: it owns one AndesBaker built with a BakerAssist for the
 * user, receives its callbacks, routes record changes to per-type handlers, and passes new
 * messages to the state engine. Only a GROUP handler is registered, so records of any other type
 * are grouped and then dropped. initializeHandle starts the library and then the handlers, and
 * deinitializeHandle stops them in the reverse order. After a message batch is handed off, its end
 * version is saved to preferences, where BakerAssist reads it back, and then acknowledged to the
 * library.
 */
package com.daltedex.telecom.voip.baker;

import com.daltedex.andesbaker.AndesBaker;
import com.daltedex.andesbaker.AndesBakerRecord;
import com.daltedex.andesbaker.BakerRecordType;
import com.daltedex.andesbaker.IAndesBakerCallback;
import com.daltedex.baker.MessageItem;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.engine.StateEngine;
import com.daltedex.telecom.pivot.usage.MessageUsageCollector;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.voip.engine.groupcall.GroupRecordHandler;
import com.daltedex.telecom.voip.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BakerHandler implements IAndesBakerCallback {
    private static final String TAG = "BakerHandler";
    private AndesBaker mAndesBaker;
    /**
     * Maps each record type to its handler; filled once in the constructor and only read
     * afterward.
     */
    private HashMap<BakerRecordType, IBakerRecordHandler> mRecordHandlerMap;
    private final String mUserId;

    public BakerHandler(String userId) {
        mUserId = userId;
        mAndesBaker = new AndesBaker(new BakerAssist(mUserId));
        mRecordHandlerMap = new HashMap<>();

        // The group handler shares this class's AndesBaker instance.
        mRecordHandlerMap.put(BakerRecordType.GROUP, new GroupRecordHandler(mAndesBaker));
    }

    public String getUserId() {
        return mUserId;
    }

    public void initializeHandle() {
        TLog.d(TAG, "initializeHandle");
        // The library is initialised before any handler's onInitialize runs, and this object is
        // passed for both callback arguments.
        mAndesBaker.initializeLib(WalkieTalkie.getContext(), this, this);
        for (Map.Entry<BakerRecordType, IBakerRecordHandler> entry : mRecordHandlerMap.entrySet()) {
            IBakerRecordHandler recordHandler = entry.getValue();
            if (recordHandler != null) {
                recordHandler.onInitialize();
            }
        }
    }

    public void deinitializeHandle() {
        TLog.d(TAG, "deinitializeHandle");
        // Handlers are torn down first, while the library is still live, and only then is the
        // library deinitialised.
        for (Map.Entry<BakerRecordType, IBakerRecordHandler> entry : mRecordHandlerMap.entrySet()) {
            IBakerRecordHandler recordHandler = entry.getValue();
            if (recordHandler != null) {
                recordHandler.onDeinitialize();
            }
        }
        mAndesBaker.deinitializeLib();
    }

    /**
     * Sync records
     */
    public void syncRecord() {
        mAndesBaker.syncRecord();
    }

    /**
     * Sync messages
     */
    public void syncMessage() {
        mAndesBaker.syncMessage();
    }

    /**
     * Tells the baker that messages up to the given version have been handled.
     *
     * @param newVersion version of the last handled message
     */
    public void onMessagesProcessed(long newVersion) {
        mAndesBaker.onMessagesProcessed(newVersion);
    }

    public GroupRecordHandler getGroupRecordHandle() {
        // Returns null when no GROUP handler is registered; the cast relies on the constructor
        // storing a GroupRecordHandler under GROUP.
        return mRecordHandlerMap.get(BakerRecordType.GROUP) != null ? (GroupRecordHandler)mRecordHandlerMap.get(BakerRecordType.GROUP) : null;
    }

    @Override
    public void onReportDataCorrupted(long fromVersion, long toVersion) {
        // Only logs the corrupted version range; no resync is started here.
        TLog.w(TAG, String.format("onReportDataCorrupted: fromVersion=[%d], toVersion=[%d]", fromVersion, toVersion));
    }

    @Override
    public void onRecordsCreated(ArrayList<AndesBakerRecord> createdRecords) {
        LogUtil.d(TAG, "onRecordsCreated");
        // Splits the batch by record type so that each handler receives only its own records;
        // types without a handler are skipped.
        HashMap<BakerRecordType, ArrayList<AndesBakerRecord>> result = getTypeFilteredResult(createdRecords);
        for (Map.Entry<BakerRecordType, ArrayList<AndesBakerRecord>> entry : result.entrySet()) {
            BakerRecordType recordType = entry.getKey();
            IBakerRecordHandler recordHandler = mRecordHandlerMap.get(recordType);
            if (recordHandler != null) {
                recordHandler.onRecordsCreated(entry.getValue());
            }
        }
    }

    @Override
    public void onRecordsUpdated(ArrayList<AndesBakerRecord> updatedRecords) {
        LogUtil.d(TAG, "onRecordsUpdated");
        HashMap<BakerRecordType, ArrayList<AndesBakerRecord>> result = getTypeFilteredResult(updatedRecords);
        for (Map.Entry<BakerRecordType, ArrayList<AndesBakerRecord>> entry : result.entrySet()) {
            BakerRecordType recordType = entry.getKey();
            IBakerRecordHandler recordHandler = mRecordHandlerMap.get(recordType);
            if (recordHandler != null) {
                recordHandler.onRecordsUpdated(entry.getValue());
            }
        }
    }

    @Override
    public void onRecordsDeleted(ArrayList<AndesBakerRecord> deletedRecords) {
        // Same dispatch as onRecordsCreated, without the log line.
        HashMap<BakerRecordType, ArrayList<AndesBakerRecord>> result = getTypeFilteredResult(deletedRecords);
        for (Map.Entry<BakerRecordType, ArrayList<AndesBakerRecord>> entry : result.entrySet()) {
            BakerRecordType recordType = entry.getKey();
            IBakerRecordHandler recordHandler = mRecordHandlerMap.get(recordType);
            if (recordHandler != null) {
                recordHandler.onRecordsDeleted(entry.getValue());
            }
        }
    }

    @Override
    public void onRecordsRemedied(ArrayList<AndesBakerRecord> remediedRecords) {
        // Same dispatch again, calling each handler's remedy callback.
        HashMap<BakerRecordType, ArrayList<AndesBakerRecord>> result = getTypeFilteredResult(remediedRecords);
        for (Map.Entry<BakerRecordType, ArrayList<AndesBakerRecord>> entry : result.entrySet()) {
            BakerRecordType recordType = entry.getKey();
            IBakerRecordHandler recordHandler = mRecordHandlerMap.get(recordType);
            if (recordHandler != null) {
                recordHandler.onRecordsRemedied(entry.getValue());
            }
        }
    }

    /**
     * Groups records by recordType while keeping their original order in each list; records with a
     * null type are left out, and an empty input yields an empty map. Example: records typed
     * GROUP, null, GROUP give one GROUP entry holding the first and third records.
     */
    private HashMap<BakerRecordType, ArrayList<AndesBakerRecord>> getTypeFilteredResult(ArrayList<AndesBakerRecord> originRecords) {
        HashMap<BakerRecordType, ArrayList<AndesBakerRecord>> result = new HashMap<BakerRecordType, ArrayList<AndesBakerRecord>>();
        for (AndesBakerRecord record : originRecords) {
            if (record.recordType != null) {
                if (result.get(record.recordType) == null) {
                    result.put(record.recordType, new ArrayList<AndesBakerRecord>());
                }
                result.get(record.recordType).add(record);
            }
        }
        return result;
    }

    @Override
    public void onNewMessagesReceived(long fromVersion, long toVersion, long serverDispatchTimestamp, ArrayList<MessageItem> messageList) {
        TLog.d(TAG, "onNewMessageReceived: fromVersion=[%d], toVersion=[%d], serverDispatchTimestamp=[%d]", fromVersion, toVersion, serverDispatchTimestamp);
        MessageUsageCollector.onSDKFetchBakerMessageSuccess(fromVersion, toVersion);

        // Messages go to the state engine in list order, and each one carries the batch's shared
        // server dispatch time rather than a time of its own.
        for (MessageItem messageItem : messageList) {
            StateEngine.getInst().onArbitraryMessage(
                    messageItem.sequenceId,
                    messageItem.peerId,
                    messageItem.messageContent,
                    serverDispatchTimestamp
            );
        }

        // The version is saved and acknowledged only after every message has been handed off; if a
        // handoff throws, neither step runs and the stored version is not advanced.
        PrefEssentialUtil.setKey("baker_message_version", toVersion);
        onMessagesProcessed(toVersion);
    }

    @Override
    public void onFetchMessageError(long fromVersion, String reason, String reasonDetail) {
        // Only reports the failure to usage statistics; the stored message version stays as it
        // was.
        MessageUsageCollector.onSDKFetchBakerMessageError(fromVersion, reason, reasonDetail);
    }
}
