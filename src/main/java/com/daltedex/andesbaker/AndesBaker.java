/*
 * Wraps a BakerInstance to start and stop its native side, to trigger record and message syncs,
 * and to read group records back out. initializeLib builds a per-user SQLite record accessor and a
 * CallbackWrapper that routes native events to the caller's record and message callbacks. Only
 * after the native start succeeds does it request a record sync and a message fetch.
 * getAllGroupIds and getGroupRecordContent use ConvertUtils to turn group ids into stored paths
 * and back.
 */
package com.daltedex.andesbaker;

import android.content.Context;
import android.util.Log;

import com.daltedex.andesbaker.recordaccessor.BakerRecordAccessor;
import com.daltedex.baker.BakerInstance;
import com.daltedex.baker.IBakerAssist;

import java.util.ArrayList;

public class AndesBaker implements IBakerDataProvider {

    private static final String TAG = "AndesBaker";

    private BakerInstance mBakerInstance;

    public AndesBaker(IBakerAssist bakerAssist) {
        mBakerInstance = new BakerInstance(bakerAssist);
    }

    public boolean initializeLib(Context context, IAndesRecordCallback recordCallback, IAndesMessageCallback messageCallback) {
        Log.d(TAG, "initializeLib");
        boolean ret = false;
        // The accessor is keyed by the instance's user id, so each user gets a separate table. It
        // has to exist before initializeNative, which receives it.
        BakerRecordAccessor accessor = new BakerRecordAccessor(context, mBakerInstance.getUserId());
        if (mBakerInstance.initializeNative(new CallbackWrapper(recordCallback, messageCallback), accessor)) {
            // Syncs run only after a successful start. On failure nothing is requested and false
            // is returned.
            syncRecord();
            syncMessage();
            ret = true;
        }
        return ret;
    }

    public boolean deinitializeLib() {
        return mBakerInstance.deinitializeNative();
    }

    public void syncRecord() {
        mBakerInstance.syncRecord();
    }

    public void syncMessage() {
        mBakerInstance.onNewMessageFetchRequest();
    }

    public void onMessagesProcessed(long version) {
        mBakerInstance.onNewMessageProcessed(version);
    }

    @Override
    public ArrayList<String> getAllGroupIds() {
        ArrayList<String> ret = new ArrayList<>();
        String[] recordPaths = mBakerInstance.listRecordPaths(ConvertUtils.GROUP_RECORD_PREFIX);
        // A null listing yields an empty list rather than null.
        if (recordPaths != null) {
            for (String recordPath : recordPaths) {
                ret.add(ConvertUtils.convertPathToGroupId(recordPath));
            }
        }
        return ret;
    }

    @Override
    public String getGroupRecordContent(String groupId) {
        String groupRecordPath = ConvertUtils.convertGroupIdToPath(groupId);
        return mBakerInstance.getRecordContent(groupRecordPath);
    }
}
