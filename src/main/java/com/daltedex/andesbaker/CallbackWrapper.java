/*
 * Adapts the native IBakerCallback to the app's two callback interfaces. Message events pass
 * straight to the message callback. Record events are first filtered and rewritten by
 * getPathConvertedRecords, so listeners see group ids instead of storage paths. Both callbacks are
 * stored at construction and used directly, so both must be non-null.
 */
package com.daltedex.andesbaker;

import android.text.TextUtils;

import com.daltedex.baker.IBakerCallback;
import com.daltedex.baker.MessageItem;
import com.daltedex.baker.RecordItem;

import java.util.ArrayList;

class CallbackWrapper implements IBakerCallback {

    private final IAndesRecordCallback mRecordCallback;
    private final IAndesMessageCallback mMessageCallback;

    CallbackWrapper(IAndesRecordCallback recordCallback, IAndesMessageCallback messageCallback) {
        this.mRecordCallback = recordCallback;
        this.mMessageCallback = messageCallback;
    }

    @Override
    public void onReportDataCorrupted(long fromVersion, long toVersion) {
        mRecordCallback.onReportDataCorrupted(fromVersion, toVersion);
    }

    @Override
    public void onRecordsCreated(ArrayList<RecordItem> createdRecords) {
        mRecordCallback.onRecordsCreated(getPathConvertedRecords(createdRecords));
    }

    @Override
    public void onRecordsUpdated(ArrayList<RecordItem> updatedRecords) {
        mRecordCallback.onRecordsUpdated(getPathConvertedRecords(updatedRecords));
    }

    @Override
    public void onRecordsDeleted(ArrayList<RecordItem> deletedRecords) {
        mRecordCallback.onRecordsDeleted(getPathConvertedRecords(deletedRecords));
    }

    @Override
    public void onRecordsRemedied(ArrayList<RecordItem> remediedRecords) {
        mRecordCallback.onRecordsRemedied(getPathConvertedRecords(remediedRecords));
    }

    @Override
    public void onNewMessagesReceived(long fromVersion, long toVersion, long dispatchTimestamp,
                                      ArrayList<MessageItem> messages) {
        mMessageCallback.onNewMessagesReceived(fromVersion, toVersion, dispatchTimestamp, messages);
    }

    @Override
    public void onFetchMessageError(long fromVersion, String reason, String extraInfo) {
        mMessageCallback.onFetchMessageError(fromVersion, reason, extraInfo);
    }

    private ArrayList<AndesBakerRecord> getPathConvertedRecords(ArrayList<RecordItem> records) {
        ArrayList<AndesBakerRecord> ret = new ArrayList<>();
        for (RecordItem recordItem : records) {
            AndesBakerRecord andesBakerRecord = new AndesBakerRecord();
            if (!TextUtils.isEmpty(recordItem.path)) {
                // This is the only branch that keeps a record, so GROUP is the only record type
                // produced here.
                if (recordItem.path.startsWith(ConvertUtils.GROUP_RECORD_PREFIX)) {
                    andesBakerRecord.recordType = BakerRecordType.GROUP;
                    andesBakerRecord.path = ConvertUtils.convertPathToGroupId(recordItem.path);
                    andesBakerRecord.content = recordItem.content;
                    ret.add(andesBakerRecord);
                }
            }
        }
        return ret;
    }
}
