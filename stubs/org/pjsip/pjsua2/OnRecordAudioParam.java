/* Stand-in for pjsua2's OnRecordAudioParam (the product's own): the recording of a talk sentence (startTime in s). */
package org.pjsip.pjsua2;

public class OnRecordAudioParam {
    int all_pkts;
    byte[] audioBuf = new byte[0];
    int duration;
    boolean isMine;
    boolean played;
    boolean qualityPassed;
    int repair_pkts;
    int resend_pkts;
    long roomId;
    int sec_repair_pkts;
    long sentenceId;
    int src_pkts;
    long startTime;

    public int getAll_pkts() { return all_pkts; }
    public byte[] getAudioBuf() { return audioBuf; }
    public int getDuration() { return duration; }
    public boolean getIsMine() { return isMine; }
    public boolean getPlayed() { return played; }
    public boolean getQualityPassed() { return qualityPassed; }
    public int getRepair_pkts() { return repair_pkts; }
    public int getResend_pkts() { return resend_pkts; }
    public long getRoomId() { return roomId; }
    public int getSec_repair_pkts() { return sec_repair_pkts; }
    public long getSentenceId() { return sentenceId; }
    public int getSrc_pkts() { return src_pkts; }
    public long getStartTime() { return startTime; }
}
