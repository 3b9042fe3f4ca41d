/* Stand-in for pjsua2's AudioRawDataParam (the product's own): raw 16-bit PCM handed to the engine. */
package org.pjsip.pjsua2;

public class AudioRawDataParam {
    byte[] audioBuf = new byte[0];
    int audioBufLen;
    int audioSampleRate = 16000;

    public void setAudioBuf(byte[] v) { audioBuf = v; }
    public void setAudioBufLen(int v) { audioBufLen = v; }
    public void setAudioSampleRate(int v) { audioSampleRate = v; }
}
