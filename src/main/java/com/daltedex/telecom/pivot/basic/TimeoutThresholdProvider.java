/*
 * Keeps a per-message-type timeout threshold in a SparseArray keyed by type, falling back to 2000
 * for any type never set up.
 */
package com.daltedex.telecom.pivot.basic;

import android.util.SparseArray;

public class TimeoutThresholdProvider {
    private static final String TAG = "TimeoutThresholdProvider";
    private static long DEFAULT_UI_TIMEOUT_THRESHOLD = 2000L;

    private SparseArray<Long> mUITimeoutThresholdTable;

    public TimeoutThresholdProvider() {
        mUITimeoutThresholdTable = new SparseArray<>();
    }

    public void setupTimeoutThreshold(int messageType, long timeoutThreshold) {
        // Setting the same type again replaces the earlier value.
        mUITimeoutThresholdTable.put(messageType, timeoutThreshold);
    }

    public long getTimeoutThreshold(int messageType) {
        long timeoutThreshold;

        Long value = mUITimeoutThresholdTable.get(messageType);
        // E.g. an unset type returns 2000.
        timeoutThreshold = (value == null) ? DEFAULT_UI_TIMEOUT_THRESHOLD : value;

        return timeoutThreshold;
    }
}
