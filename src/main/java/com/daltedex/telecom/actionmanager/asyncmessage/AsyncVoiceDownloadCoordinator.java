/*
 * Decides whether a remote voice message should be downloaded by matching two independent reports
 * about the same voice, keyed by room id and sentence id. Each report either creates a VoiceInfo
 * in the shared map or merges into an existing one, and every merge re-runs the download decision.
 * A download runs unless the quality is known to be GOOD and the two durations do not conflict. An
 * entry created from the server message also schedules a second check one second later, so a
 * missing quality report still leads to a download. Entries older than 30 seconds are pruned once
 * the map holds 30 or more.
 */
package com.daltedex.telecom.actionmanager.asyncmessage;

import android.os.Handler;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 控制异步语音消息的下载时机，由于需要下载的语音消息可能有两个来源，一个是语音录制的质量信息，
 * 另一个是调用接口ActionManager中onReceivedAsyncVoiceMessage回调。
 *
 * 由于无法判断两个接口的调用顺序（下载回调在前和生成回调在前都是可能的），故只有一方
 * 被调用时，不对是否需要下载进行确定，而是需要等两方都收到之后在决定迟下载返回的结果，
 * 策略是本机生成成功则不使用下载的结果
 */
class AsyncVoiceDownloadCoordinator {
    private static final String TAG = "AsyncVoiceDownloadCoordinator";

    /**
     * Pruning only starts once the map holds 30 or more entries, and then removes only entries
     * older than 30,000 ms, so the map can still grow past 30 while its entries are young.
     */
    private static final int PRUNE_TIMESTAMP_THRESHOLD = 30 * 1000;
    private static final int PRUNE_MAP_COUNT_THRESHOLD = 30;

    /**
     * Delay in milliseconds before an entry created from the server message checks again; if no
     * quality report has merged by then, the indicator is still UNDERMINED and the download runs.
     */
    private static final int DOWNLOAD_ASYNC_VOICE_TIMEOUT_THRESHOLD = 1000;

    /**
     * Maps the key built by generateVoiceKey to the state merged from both reports for that voice.
     */
    private HashMap<String, VoiceInfo> mVoiceInfoMap = new HashMap<>();

    /**
     * A Handler built with no arguments uses the Looper of the thread that creates this
     * coordinator, so the delayed checks run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * 获取到语音录制的质量信息
     *
     * @param talkerId 发送消息的talkerId
     * @param roomId roomId
     * @param sentenceId sentenceId
     * @param isGoodQuality 是否录制的语音质量较好，好的话可以不下载，差的话才需要下载
     */
    void onReceivedRecordByteQualityInfo(String talkerId, long roomId, long sentenceId, boolean isGoodQuality, long duration) {
        // A voice whose room id and sentence id are both zero cannot be matched with a server
        // message, so its quality report is dropped.
        if (roomId == 0L && sentenceId == 0L) {
            return;
        }
        // Reports with an empty talker id, or matching the id stored under "account_user_id",
        // create no entry, so a later server message with the same key finds no quality and
        // downloads.
        if (TextUtils.isEmpty(talkerId) || TextUtils.equals(talkerId, PrefEssentialUtil.getKeyString("account_user_id", ""))) {
            return;
        }
        TLog.d(TAG, String.format("onReceivedRecordByteQualityInfo: talkerId=[%s], roomId=[%d], sentenceId=[%d], isGoodQuality=[%s]", talkerId, roomId, sentenceId, isGoodQuality));
        String voiceKey = generateVoiceKey(roomId, sentenceId);
        VoiceInfo voiceInfo = mVoiceInfoMap.get(voiceKey);
        // The first report for a key only creates the entry; if the server message already created
        // it, merging runs the download check at once.
        if (voiceInfo == null) {
            mVoiceInfoMap.put(voiceKey, new VoiceInfo(roomId, sentenceId, isGoodQuality, duration));
        } else {
            voiceInfo.onReceivedRecordByteQualityInfo(duration, isGoodQuality);
        }

        pruneMapIfNeeded();
    }

    /**
     * ActionManager中接收到语音异步消息回调后调用，记录语音下载的runnable，以及服务器返回的语音实际时长
     *
     * @param asyncVoiceInfo 异步语音消息对应的info
     * @param downloadRunnable 触发录制语音下载的runnable
     */
    void onReceivedAsyncVoiceMessage(AsyncVoiceInfo asyncVoiceInfo, Runnable downloadRunnable) {
        // Ids of zero cannot be paired with a quality report, so the download runs immediately
        // without waiting or creating an entry.
        if (asyncVoiceInfo.roomId == 0L && asyncVoiceInfo.sentenceId == 0L) {
            if (downloadRunnable != null) {
                downloadRunnable.run();
            }
            return;
        }
        TLog.d(TAG, String.format("onReceivedAsyncVoiceMessage: asyncVoiceInfo=[%s]", asyncVoiceInfo));
        String voiceKey = generateVoiceKey(asyncVoiceInfo.roomId, asyncVoiceInfo.sentenceId);
        VoiceInfo voiceInfo = mVoiceInfoMap.get(voiceKey);
        // Creating the entry here posts the one-second timeout check in the VoiceInfo constructor.
        if (voiceInfo == null) {
            mVoiceInfoMap.put(voiceKey, new VoiceInfo(asyncVoiceInfo.roomId, asyncVoiceInfo.sentenceId, downloadRunnable, asyncVoiceInfo.duration));
        } else {
            voiceInfo.onReceivedAsyncVoiceMessage(asyncVoiceInfo.duration, downloadRunnable);
        }

        pruneMapIfNeeded();
    }

    private static String generateVoiceKey(long roomId, long sentenceId) {
        // For example, roomId 12 and sentenceId 5 give the key "12_5".
        return String.format("%d_%d", roomId, sentenceId);
    }

    private void pruneMapIfNeeded() {
        if (mVoiceInfoMap.size() >= PRUNE_MAP_COUNT_THRESHOLD) {
            Iterator<Map.Entry<String, VoiceInfo>> iter = mVoiceInfoMap.entrySet().iterator();
            final long currentTimestamp = System.currentTimeMillis();
            while (iter.hasNext()) {
                Map.Entry<String, VoiceInfo> entry = iter.next();
                String key = entry.getKey();
                VoiceInfo voiceInfo = mVoiceInfoMap.get(key);
                // With 30 entries, one created 31,000 ms ago is removed and one created 10,000 ms
                // ago is kept.
                if (currentTimestamp - voiceInfo.getCreateTimestamp() > PRUNE_TIMESTAMP_THRESHOLD) {
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    iter.remove();
                }
            }
        }
    }

    private enum VoiceQualityType {
        UNDERMINED,
        GOOD,
        BAD
    }

    /**
     * Holds what is known so far about one voice: the download runnable, the quality verdict and
     * both durations, plus a flag that limits the download to one run.
     */
    private class VoiceInfo {
        private static final int QUALITY_UNDERMINED = 0;
        private static final int QUALITY_GOOD = 1;
        private static final int QUALITY_BAD = 2;

        private final long mRoomId;
        private final long mSentenceId;
        private final long mCreateTimestamp;

        private Runnable mDownloadRunnable;

        private boolean mHasExecutedRunnable = false;

        private VoiceQualityType mVoiceQualityIndicator = VoiceQualityType.UNDERMINED;

        // 本地录制的语音实际时长
        private long mRealTimeVoiceDuration;
        // 从服务器拉取的语音实际时长
        private long mAsyncVoiceDuration;

        /**
         * 构造方法
         *
         * @param roomId roomId，与sentenceId一起唯一表示一条语音
         * @param sentenceId sentenceId，与roomId一起唯一表示一条语音
         * @param downloadRunnable 进行语音下载的runnable
         * @param asyncVoiceDuration 从服务器拉取的语音实际时长
         */
        VoiceInfo(long roomId, long sentenceId, Runnable downloadRunnable, long asyncVoiceDuration) {
            this.mRoomId = roomId;
            this.mSentenceId = sentenceId;
            this.mDownloadRunnable = downloadRunnable;
            this.mCreateTimestamp = System.currentTimeMillis();
            this.mAsyncVoiceDuration = asyncVoiceDuration;

            // Timeout check for when the quality report never arrives; it runs the same decision
            // as a merge, so a result that is already known is not changed.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkDownloadIfNeeded();
                }
            }, DOWNLOAD_ASYNC_VOICE_TIMEOUT_THRESHOLD);
        }

        /**
         * 构造方法
         *
         * @param roomId roomId, 与sentenceId一起唯一表示一条语音
         * @param sentenceId sentenceId, 与roomId一起唯一表示一条语音
         * @param isGoodQuality 本地录制的语音质量是否较好，较好的话就不需要下载了
         * @param realTimeVoiceDuration 本地录制的语音实际时长
         */
        VoiceInfo(long roomId, long sentenceId, boolean isGoodQuality, long realTimeVoiceDuration) {
            this.mRoomId = roomId;
            this.mSentenceId = sentenceId;
            // This constructor posts no timeout; nothing is decided until the server message
            // merges and supplies the runnable.
            this.mCreateTimestamp = System.currentTimeMillis();
            this.mRealTimeVoiceDuration = realTimeVoiceDuration;
            updateVoiceQualityIndicator(isGoodQuality);
        }

        /**
         * @return 创建该info的时间戳
         */
        long getCreateTimestamp() {
            return mCreateTimestamp;
        }

        /**
         * 当接收到本地录制的语音质量信息时调用该方法
         *
         * @param realTimeVoiceDuration 本地录制的语音实际时长
         * @param isGoodQuality 本地录制的语音质量是否较好，较好的话就不需要下载了
         */
        void onReceivedRecordByteQualityInfo(long realTimeVoiceDuration, boolean isGoodQuality) {
            this.mRealTimeVoiceDuration = realTimeVoiceDuration;
            updateVoiceQualityIndicator(isGoodQuality);
            checkDownloadIfNeeded();
        }

        /**
         * 当接收到ActionManager类中onReceivedAsyncVoiceMessage的调用时调用该方法
         *
         * @param asyncVoiceDuration 服务器拉取的异步语音实际的时长
         * @param downloadRunnable 下载语音的runnable
         */
        void onReceivedAsyncVoiceMessage(long asyncVoiceDuration, Runnable downloadRunnable) {
            mAsyncVoiceDuration = asyncVoiceDuration;
            mDownloadRunnable = downloadRunnable;
            checkDownloadIfNeeded();
        }

        private void checkDownloadIfNeeded() {
            // 在语音质量不好或者前后语音时长不一致的时候执行回调
            if (!checkQualityIndicator() && !checkVoiceDuration()) {
                mHandler.removeCallbacks(mDownloadRunnable);
                return;
            }
            runDownloadRunnable();
        }

        private boolean checkQualityIndicator() {
            return mVoiceQualityIndicator != VoiceQualityType.GOOD;
        }

        private boolean checkVoiceDuration() {
            // A duration of zero means it has not been reported and never counts as a mismatch;
            // 3000 against 2800 is a mismatch and forces a download even when the quality is GOOD.
            return mAsyncVoiceDuration > 0 && mRealTimeVoiceDuration > 0 && mAsyncVoiceDuration != mRealTimeVoiceDuration;
        }

        private void runDownloadRunnable() {
            if (mDownloadRunnable != null) {
                // The decision can pass several times, through a merge and then the timeout, so
                // the flag keeps the download to a single run.
                if (mHasExecutedRunnable) {
                    TLog.w(TAG, "runDownloadRunnable: runnable has been executed, return!!!");
                    return;
                }
                TLog.d(TAG, String.format("runDownloadRunnable: roomId=[%d], sentenceId=[%d]", mRoomId, mSentenceId));
                mHandler.removeCallbacks(mDownloadRunnable);
                mHasExecutedRunnable = true;
                mDownloadRunnable.run();
            }
        }

        private void updateVoiceQualityIndicator(boolean isGoodQuality) {
            // Only the first report sets GOOD or BAD; any later report for the same key forces
            // BAD, so a repeated report always leads to a download.
            if (mVoiceQualityIndicator == VoiceQualityType.UNDERMINED) {
                mVoiceQualityIndicator = isGoodQuality ? VoiceQualityType.GOOD : VoiceQualityType.BAD;
            } else {
                mVoiceQualityIndicator = VoiceQualityType.BAD;
            }
        }
    }
}
