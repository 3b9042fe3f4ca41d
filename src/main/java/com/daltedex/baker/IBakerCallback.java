/*
 * Receives record change notifications, corruption reports and message fetch results from the
 * library.
 */
package com.daltedex.baker;

import java.util.ArrayList;

public interface IBakerCallback {
    void onReportDataCorrupted(long fromVersion, long toVersion);

    void onRecordsCreated(ArrayList<RecordItem> recordItemArrayList);

    void onRecordsUpdated(ArrayList<RecordItem> recordItemArrayList);

    void onRecordsDeleted(ArrayList<RecordItem> recordItemArrayList);

    void onRecordsRemedied(ArrayList<RecordItem> recordItemArrayList);

    void onNewMessagesReceived(long fromVersion, long toVersion, long serverDispatchTimestamp, ArrayList<MessageItem> messageItemArrayList);

    /**
     * errorType holds a FetchDataFailureType name; errorMessage may be null.
     */
    void onFetchMessageError(long fromVersion, String errorType, String errorMessage);
}
