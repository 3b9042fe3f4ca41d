/* Stand-in for pjsua2's MediaConfig: media settings (echo, noise, FEC ... tuning of the product; kept, not used). */
package org.pjsip.pjsua2;

/**
 * Endpoint.libInit reads only the UaConfig part of EpConfig, so none of these values has any
 * effect here; in pjsua2, ecTailLen, noVad and the sound latencies do configure the media
 * endpoint.
 */
public class MediaConfig {
    int earphone_aec;
    int earphone_aec_latency;
    int earphone_farend_agc;
    int earphone_farend_agcgain;
    int earphone_nearend_agc;
    int earphone_nearend_agcgain;
    int earphone_ns;
    int ecTailLen;
    int fec_enabled;
    String fec_ratio = "";
    int grp_pkts;
    boolean noVad;
    int rxDropPct;
    int sec_grp_pkts;
    int sndPlayLatency;
    int sndRecLatency;
    int speaker_aec;
    int speaker_aec_latency;
    int speaker_farend_agc;
    int speaker_farend_agcgain;
    int speaker_nearend_agc;
    int speaker_nearend_agcgain;
    int speaker_ns;
    int src_pkts;
    int stream_type;
    int txDropPct;
    boolean vidPreviewEnableNative;

    public void setEarphone_aec(int v) { earphone_aec = v; }
    public void setEarphone_aec_latency(int v) { earphone_aec_latency = v; }
    public void setEarphone_farend_agc(int v) { earphone_farend_agc = v; }
    public void setEarphone_farend_agcgain(int v) { earphone_farend_agcgain = v; }
    public void setEarphone_nearend_agc(int v) { earphone_nearend_agc = v; }
    public void setEarphone_nearend_agcgain(int v) { earphone_nearend_agcgain = v; }
    public void setEarphone_ns(int v) { earphone_ns = v; }
    public void setEcTailLen(int v) { ecTailLen = v; }
    public void setFec_enabled(int v) { fec_enabled = v; }
    public void setFec_ratio(String v) { fec_ratio = v; }
    public void setGrp_pkts(int v) { grp_pkts = v; }
    public void setNoVad(boolean v) { noVad = v; }
    public void setRxDropPct(int v) { rxDropPct = v; }
    public void setSec_grp_pkts(int v) { sec_grp_pkts = v; }
    public void setSndPlayLatency(int v) { sndPlayLatency = v; }
    public void setSndRecLatency(int v) { sndRecLatency = v; }
    public void setSpeaker_aec(int v) { speaker_aec = v; }
    public void setSpeaker_aec_latency(int v) { speaker_aec_latency = v; }
    public void setSpeaker_farend_agc(int v) { speaker_farend_agc = v; }
    public void setSpeaker_farend_agcgain(int v) { speaker_farend_agcgain = v; }
    public void setSpeaker_nearend_agc(int v) { speaker_nearend_agc = v; }
    public void setSpeaker_nearend_agcgain(int v) { speaker_nearend_agcgain = v; }
    public void setSpeaker_ns(int v) { speaker_ns = v; }
    public void setSrc_pkts(int v) { src_pkts = v; }
    public void setStream_type(int v) { stream_type = v; }
    public void setTxDropPct(int v) { txDropPct = v; }
    public void setVidPreviewEnableNative(boolean v) { vidPreviewEnableNative = v; }
}
