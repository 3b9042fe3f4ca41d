/*
 * On each log-size-check broadcast, a background thread decides whether to copy away or trim the
 * two VoIP log files. A stored preference holds the next due time. The first broadcast sets it
 * twelve hours ahead and deletes oversized old logs. A broadcast at or past that time moves it
 * forward and transfers both logs whatever their size. Any earlier broadcast transfers only a log
 * that has reached the size limit.
 */
package com.daltedex.telecom.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.utils.storage.FileUtils;
import com.daltedex.telecom.voip.util.LogUtil;

import java.util.Date;

public class LogSizeCheckReceiver extends BroadcastReceiver {
    private static final String TAG = "LogSizeCheckReceiver";
    public static final String LOG_SIZE_CHECK = "com.daltedex.telecom.action.log_size_check";
    /**
     * Twelve hours in milliseconds: 60*60*12*1000 = 43,200,000, which fits in an int.
     */
    private static final int SCHEDULE_COPY_INTERVAL = 60 * 60 * 12 * 1000;
    private static final int TRUNCATED_LOG_SIZE = 15 * 1024 * 1024;

    @Override
    public void onReceive(final Context context, Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        LogUtil.d(TAG, "handleIntent: " + action);
        if(LOG_SIZE_CHECK.equals(action)) {
            // The preference read, file checks and transfers run on a new thread, so onReceive
            // returns without waiting on disk work.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long nextUpdateTime = PrefUtil.getKeyLong("voip_check_next_transfer_log_time", 0L);
                    long now = System.currentTimeMillis();
                    LogUtil.d(TAG, "nextUpdateTime: " + new Date(nextUpdateTime) + "; now: " + new Date(now));
                    // A stored 0 is the default passed to getKeyLong, so it means no due time has
                    // been saved yet.
                    if(nextUpdateTime == 0) {
                        LogUtil.d(TAG, "handleIntent: first time");
                        nextUpdateTime = now + SCHEDULE_COPY_INTERVAL;
                        PrefUtil.setKey("voip_check_next_transfer_log_time", nextUpdateTime);
                        doCheck(true);
                    } else if(nextUpdateTime <= now) {
                        // The next due time counts from now, not from the old due time, so several
                        // missed intervals still give one transfer and a fresh twelve-hour wait.
                        nextUpdateTime = now + SCHEDULE_COPY_INTERVAL;
                        PrefUtil.setKey("voip_check_next_transfer_log_time", nextUpdateTime);
                        LogUtil.transferLooopLogFile();
                        LogUtil.transferPjsipLogFile();
                    } else {
                        doCheck(false);
                    }
                }
            }) .start();
        }
    }

    /**
     * For each log whose path is not null and whose length is at least 15*1024*1024 = 15,728,640
     * bytes, true deletes the old file and false transfers it.
     */
    private void doCheck(boolean isFirstTime) {
        long logFileSize;
        String path = LogUtil.getLooopLogFilePath();
        if(path != null) {
            logFileSize = FileUtils.getFileLength(path);
            if(logFileSize >= TRUNCATED_LOG_SIZE) {
                LogUtil.d(TAG, "handleIntent: looop log size more than 15M do transfer");
                if(isFirstTime == true) {
                    LogUtil.deleteOldLooopLogFile();
                } else {
                    LogUtil.transferLooopLogFile();
                }
            }
        }

        path = LogUtil.getPjsipLogFilePath();
        if(path != null) {
            logFileSize = FileUtils.getFileLength(path);
            if(logFileSize >= TRUNCATED_LOG_SIZE) {
                LogUtil.d(TAG, "handleIntent: pjsip log size more than 15M do transfer");
                if(isFirstTime == true) {
                    LogUtil.deleteOldPjsipLogFile();
                } else {
                    LogUtil.transferPjsipLogFile();
                }

            }
        }
    }
}
