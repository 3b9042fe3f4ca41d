/* Stand-in for pjsua2's OnOfflineVoiceStatusParam (the product's own): offline voice recording state
 * (0 started, 1 aborted, 2 finished with the audio). */
package org.pjsip.pjsua2;

public class OnOfflineVoiceStatusParam {
    byte[] audioBuf = new byte[0];
    int duration;
    int status;
    String userData = "";

    public byte[] getAudioBuf() { return audioBuf; }
    public int getDuration() { return duration; }
    public int getStatus() { return status; }
    public String getUserData() { return userData; }
}
