/*
 * A contract for reading, saving, deleting and listing records keyed by path; each method reports
 * success as a boolean, and reads and listings fill a buffer or list the caller supplies.
 */
package com.daltedex.baker;

import java.util.ArrayList;

public interface IRecordAccessor {

    boolean readRecord(String path, StringBuilder content);

    boolean saveRecord(RecordItem recordItem);

    boolean deleteRecord(RecordItem recordItem);

    boolean executeTransaction(ArrayList<RecordItem> createdRecordList, ArrayList<RecordItem> updateRecordList,
                               ArrayList<RecordItem> deleteRecordList);

    boolean listRecords(String pathListPrefix, ArrayList<RecordItem> listResult);

    boolean deleteAllRecords();
}
