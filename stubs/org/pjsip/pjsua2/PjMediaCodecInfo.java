/* Stand-in for pjsua2's PjMediaCodecInfo (the product's own): codec of a group's audio. */
package org.pjsip.pjsua2;

public class PjMediaCodecInfo {
    int channelCnt;
    int clockRate;
    String encodingName = "";
    int pt;
    pjmedia_type type;

    public void setChannelCnt(int v) { channelCnt = v; }
    public void setClockRate(int v) { clockRate = v; }
    public void setEncodingName(String v) { encodingName = v; }
    public void setPt(int v) { pt = v; }
    public void setType(pjmedia_type v) { type = v; }
}
