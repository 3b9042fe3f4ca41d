/* Stand-in for pjsua2's ToneDigit: one DTMF digit to play. */
package org.pjsip.pjsua2;

public class ToneDigit {
    char digit;
    short off_msec;
    short on_msec;
    short volume;

    public void setDigit(char v) { digit = v; }
    public void setOff_msec(short v) { off_msec = v; }
    public void setOn_msec(short v) { on_msec = v; }
    public void setVolume(short v) { volume = v; }
}
