/*
 * Reads the room and sentence ids, narrowed to int, together with the packet counters from a
 * recorded-audio parameter. For audio the parameter does not mark as the user's own, it schedules
 * a Runnable on the NETWORK background thread type.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.utils.BackgroundExecutor;

import org.pjsip.pjsua2.OnRecordAudioParam;

/**
 * 用于收集一些关于语音的特征
 */
public class UploadVoiceDataUtils {
    public static void uploadVoiceDataFeature(OnRecordAudioParam prm) {
        int communicate_id = (int) prm.getRoomId();
        int data_id = (int) prm.getSentenceId();
        prm.getAll_pkts();
        prm.getSrc_pkts();
        prm.getRepair_pkts();
        prm.getSec_repair_pkts();
        prm.getResend_pkts();
        prm.getQualityPassed();
        if (prm != null && !prm.getIsMine()) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                }
            }, BackgroundExecutor.ThreadType.NETWORK);
        }
    }
}
