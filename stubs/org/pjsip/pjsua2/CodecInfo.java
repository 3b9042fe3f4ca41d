/* Stand-in for pjsua2's CodecInfo: one installed codec. */
package org.pjsip.pjsua2;

public class CodecInfo {
    String codecId = "";

    public String getCodecId() { return codecId; }
}
