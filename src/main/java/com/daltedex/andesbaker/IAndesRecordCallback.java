/*
 * Receives created, updated, deleted and remedied records, already converted to group ids by
 * CallbackWrapper, plus corruption reports for a version range.
 */
package com.daltedex.andesbaker;

import java.util.ArrayList;

public interface IAndesRecordCallback {

    void onReportDataCorrupted(long fromVersion, long toVersion);

    void onRecordsCreated(ArrayList<AndesBakerRecord> createdAndesBakerRecords);

    void onRecordsUpdated(ArrayList<AndesBakerRecord> updatedAndesBakerRecords);

    void onRecordsDeleted(ArrayList<AndesBakerRecord> deletedAndesBakerRecords);

    void onRecordsRemedied(ArrayList<AndesBakerRecord> remediedAndesBakerRecords);

}
