/*
 * Redirects PJSIP log entries to the app log under the "PJSIP" tag, and scans each message for
 * marker substrings whose data is copied into a VoipCallStat. write turns the entry into a String,
 * passes it to doWriteLog, then logs it. Extraction happens only after setVoipCallStat has
 * supplied a stat object; without one, lines are just logged.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.voip.VoipCallStat;
import com.daltedex.telecom.voip.util.LogUtil;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

/**
 * Subclass to redirect PJSIP log output.
 */
class MyLogWriter extends LogWriter {
    private static final String LOG_TAG = "PJSIP";
    /**
     * Receives the parsed statistics; while null, doWriteLog extracts nothing.
     */
    private VoipCallStat voipCallStat;

    public void setVoipCallStat(VoipCallStat voipCallStat) {
        this.voipCallStat = voipCallStat;
    }

    @Override
    public void write(LogEntry entry) {
        String msg = null;

        if (entry != null) {
            try {
                msg = new String(entry.getMsg());

                doWriteLog(msg);
            } catch (Exception e) {
                msg = "MyLogWriter Exception: " + e.getMessage();
            }
        } else {
            msg = "MyLogWriter: LogEntry is null!";
        }

        // Fallback so LogUtil is never handed a null message.
        if (null == msg) {
            msg = "MyLogWriter: msg is null!";
        }

        LogUtil.i(LOG_TAG, msg);
    }

    private void doWriteLog(String msg) {
        /**
         * 根据特定标记的log来获取数据,字段可以在VoipCallStat那边看
         **/
        if (!TextUtils.isEmpty(msg) && voipCallStat != null) {
            // The size is checked before appending, so the server flow stops growing once it
            // reaches 20000 characters; the final append may push it past that.
            if (msg.contains("pk_log") && voipCallStat.getPostKidsFlow().length()<20000) {
                //服务端发送日志

                    voipCallStat.addPostKidsFlow(msg);
                    // The text after the first "snd r1:" marker, up to any second marker, is
                    // trimmed and stored; e.g. "x snd r1: abc " yields "abc".
                    if (voipCallStat.getR1Ip()=="" && msg.contains("snd r1:")) {
                        String[] r1Split = msg.split("snd r1:");
                        if (r1Split.length > 1) {
                            voipCallStat.setR1Ip(r1Split[1].trim());
                        }
                    }
                    if (voipCallStat.getR2Ip()=="" && msg.contains("snd r2:")) {
                        String[] r2Split = msg.split("snd r2:");
                        if (r2Split.length > 1) {
                            voipCallStat.setR2Ip(r2Split[1].trim());
                        }
                    }

            }
            // Same append-while-under-cap rule as the server flow, with a 16000-character limit.
            if (msg.contains("invalid_gp_log") && voipCallStat.getInvalidGpInfo().length()<16000) {
                //客户端收到错误日志

                    voipCallStat.addInvlidGpFlow(msg);

            }
            // setGapStat replaces the stored value rather than appending, so only the most recent
            // gap line is kept.
            if (msg.contains("fec_gap_stat") && voipCallStat.getGapStat().length()<16000) {
                //客户端收包时gap统计

                    voipCallStat.setGapStat(msg);

            }
            // The marker checks are independent, so one message matching several markers updates
            // each matching field.
            if (msg.contains("rtt_codec")) {
                //rtt_codec设置
                voipCallStat.setCodec(processRTTStr(msg));
            }
            if (msg.contains("rtt_peer")) {
                //c2c rtt
                voipCallStat.addC2c(processRTTStr(msg));
            }
            if (msg.contains("rtt_first")) {
                //c2p rtt
                voipCallStat.addC2p(processRTTStr(msg));
            }
        }
    }

    /**
     * 处理rtt日志的函数
     * 输入的msg格式为 rtt_peer:14 处理后的格式为 14
     */
    private int processRTTStr(String msg) {
        // Only the text after the last colon is parsed, so "a:b:14" gives 14; with no colon,
        // lastIndexOf returns -1 and the whole message is parsed, which throws
        // NumberFormatException unless it is a bare number.
        int splitIndex = msg.lastIndexOf(":");
        String rttStr = msg.substring(splitIndex + 1);

        return Integer.parseInt(rttStr.trim());
    }
}
