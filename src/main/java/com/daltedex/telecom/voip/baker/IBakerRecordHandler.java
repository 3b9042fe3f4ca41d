package com.daltedex.telecom.voip.baker;

import com.daltedex.andesbaker.AndesBakerRecord;
import com.daltedex.andesbaker.BakerRecordType;

import java.util.ArrayList;

/**
 * Handles the baker records of one type (BakerHandler hands each record change to the handler of its type).
 */
public interface IBakerRecordHandler {
    /**
     * The type this handler takes; records of other types never reach it.
     */
    BakerRecordType getRecordType();

    /**
     * onInitialize and onDeinitialize bracket the record callbacks.
     */
    void onInitialize();

    void onDeinitialize();

    void onRecordsCreated(ArrayList<AndesBakerRecord> createdRecords);

    void onRecordsUpdated(ArrayList<AndesBakerRecord> updatedRecords);

    void onRecordsDeleted(ArrayList<AndesBakerRecord> deletedRecords);

    void onRecordsRemedied(ArrayList<AndesBakerRecord> remediedRecords);

    /**
     * The records between fromVersion and toVersion are reported as corrupted.
     */
    void onReportDataCorrupted(long fromVersion, long toVersion);
}
