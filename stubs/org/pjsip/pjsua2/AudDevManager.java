/* Stand-in for pjsua2's AudDevManager: one sound device ("OpenSL ES Audio") and the bridge's device ports. */
package org.pjsip.pjsua2;

public class AudDevManager {
    final AudioMedia capture = new AudioMedia(), playback = new AudioMedia();
    int captureDev, playbackDev;
    long ecTailMsec, ecOptions;

    /**
     * Always returns this one fixed device, while pjsua2 lists the devices that the sound system
     * reports.
     */
    public AudioDevInfoVector enumDev() {
        AudioDevInfo d = new AudioDevInfo();
        d.name = "OpenSL ES Audio";
        d.driver = "OpenSL";
        d.inputCount = 1;
        d.outputCount = 1;
        AudioDevInfoVector v = new AudioDevInfoVector();
        v.add(d);
        return v;
    }

    public void setPlayBackAndCaptureDev(int playback, int capture) { playbackDev = playback; captureDev = capture; }
    public void setEcOptions(long tailMsec, long options) { ecTailMsec = tailMsec; ecOptions = options; }
    public AudioMedia getCaptureDevMedia() { return capture; }
    public AudioMedia getPlaybackDevMedia() { return playback; }
}
