/* Stand-in for pjsua2's RtcpStat: RTCP and jitter buffer counters of a stream; only the packet counts of rx/tx move
 * (a live stream counts one packet per 20 ms), the product's extra counters stay zero. */
package org.pjsip.pjsua2;

/**
 * pjsua2's RtcpStat also holds the stream start time, round-trip time and jitter statistics, which
 * this stub lacks.
 */
public class RtcpStat {
    RtcpStreamStat rxStat = new RtcpStreamStat();
    RtcpStreamStat txStat = new RtcpStreamStat();

    public RtcpStreamStat getRxStat() { return rxStat; }
    public RtcpStreamStat getTxStat() { return txStat; }
    public String getAudio_stop_section_count() { return ""; }
    public long getAbuf_accelerate() { return 0; }
    public long getAbuf_buffer_length() { return 0; }
    public long getAbuf_drop() { return 0; }
    public long getAbuf_empty() { return 0; }
    public long getAbuf_normal() { return 0; }
    public long getAbuf_prefetch() { return 0; }
    public long getAbuf_skip() { return 0; }
    public long getAbuf_total() { return 0; }
    public long getAudio_all_accelerate() { return 0; }
    public long getAudio_all_none() { return 0; }
    public long getAudio_all_normal() { return 0; }
    public long getAudio_stop_count() { return 0; }
    public long getAudio_worst_accelerate() { return 0; }
    public long getAudio_worst_none() { return 0; }
    public long getAudio_worst_normal() { return 0; }
    public long getDev_dbuflock_all() { return 0; }
    public long getDev_dbuflock_count() { return 0; }
    public long getDev_dbuflock_max() { return 0; }
    public long getDev_dbuflock_timeout() { return 0; }
    public long getDev_decode_all() { return 0; }
    public long getDev_decode_count() { return 0; }
    public long getDev_decode_max() { return 0; }
    public long getDev_decode_timeout() { return 0; }
    public long getDev_encode_all() { return 0; }
    public long getDev_encode_count() { return 0; }
    public long getDev_encode_max() { return 0; }
    public long getDev_encode_timeout() { return 0; }
    public long getDev_network_all() { return 0; }
    public long getDev_network_count() { return 0; }
    public long getDev_network_max() { return 0; }
    public long getDev_network_timeout() { return 0; }
    public long getDev_playback_all() { return 0; }
    public long getDev_playback_count() { return 0; }
    public long getDev_playback_max() { return 0; }
    public long getDev_playback_timeout() { return 0; }
    public long getDev_recorder_all() { return 0; }
    public long getDev_recorder_count() { return 0; }
    public long getDev_recorder_max() { return 0; }
    public long getDev_recorder_timeout() { return 0; }
    public long getPostkid_double2single_cnt() { return 0; }
    public long getPostkid_single2double_cnt() { return 0; }
    public long getRepaired_cnt() { return 0; }
    public long getRtp_cycle_cnt() { return 0; }
    public long getRtp_fec2jb_cnt() { return 0; }
    public long getRtp_first_seq() { return 0; }
    public long getRtp_jump_lost_cnt() { return 0; }
    public long getRtp_last_seq() { return 0; }
    public long getRtp_list_empty_cnt() { return 0; }
    public long getRtp_list_prefetch_cnt() { return 0; }
    public long getRtp_lost_cnt() { return 0; }
    public long getRtp_put_decoder_cnt() { return 0; }
    public long getRtp_put_fake_pkt_cnt() { return 0; }
    public long getRtp_put_src_pkt_cnt() { return 0; }
    public long getRtp_recv_1stfec_cnt() { return 0; }
    public long getRtp_recv_2ndfec_cnt() { return 0; }
    public long getRtp_recv_resend_cnt() { return 0; }
    public long getRtp_recv_src_cnt() { return 0; }
    public long getRtp_recv_src_theory_cnt() { return 0; }
    public long getRtp_remain_in_buffer_cnt() { return 0; }
    public long getRtp_resend_cnt() { return 0; }
    public long getRtp_rx_resend_cnt() { return 0; }
    public long getRtp_seq_del_cnt() { return 0; }
    public long getRtp_seq_jump_cnt() { return 0; }
    public long getRtp_ssrc_jump_cnt() { return 0; }
    public long getSend_1st_fec_cnt() { return 0; }
    public long getSend_2nd_fec_cnt() { return 0; }
    public long getSend_src_cnt() { return 0; }
}
