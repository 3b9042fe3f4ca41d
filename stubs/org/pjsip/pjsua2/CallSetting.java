/* Stand-in for pjsua2's CallSetting: media counts of a call. */
package org.pjsip.pjsua2;

public class CallSetting {
    /**
     * Starts at 1 here, while pjsua2's no-argument CallSetting starts audioCount at 0.
     */
    int audioCount = 1;
    int videoCount;

    public void setAudioCount(int v) { audioCount = v; }
    public void setVideoCount(int v) { videoCount = v; }
}
