/*
 * Forwards a completion event to a ResultReceiver as result code 0 with no data bundle. This lets
 * whoever created the receiver learn that playback progress has finished.
 */
package com.daltedex.telecom.actionmanager.playback;

import android.os.ResultReceiver;

import com.daltedex.telecom.tools.debug.TLog;

public class PlaybackProgressChangeListener {
    public static final int RESULT_CODE_PROGRESS_COMPLETE = 0;
    private static final String TAG = "PlaybackProgressChangeListener";
    private final ResultReceiver mResultReceiver;

    public PlaybackProgressChangeListener(ResultReceiver resultReceiver) {
        this.mResultReceiver = resultReceiver;
    }

    public void onComplete() {
        TLog.d(TAG, "callback from kernel: onComplete");
        mResultReceiver.send(RESULT_CODE_PROGRESS_COMPLETE, null);
    }
}
