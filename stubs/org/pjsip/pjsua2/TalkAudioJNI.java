/* Stand-in for pjsua2's TalkAudioJNI (the product's own): plays recorded talk audio. Nothing sounds here; the
 * playing takes the audio's length (16 kHz 16-bit mono) and ends with Endpoint.onPlaybackComplete. */
package org.pjsip.pjsua2;

import java.util.concurrent.Future;

public class TalkAudioJNI {
    private static Future<?> playing;

    public static synchronized void startPlay(byte[] audio, int callId) {
        stopPlay();
        Endpoint ep = Endpoint.current;
        if (ep == null) return;
        playing = SipStandIn.later(Math.max(1, (audio == null ? 0 : audio.length) / 32), () -> ep.deliver(ep::onPlaybackComplete));
    }

    public static void startPlayRemote(int callId, byte[] audio, boolean playLocal, String extra) {
        if (playLocal) startPlay(audio, callId);
    }

    public static synchronized void stopPlay() {
        if (playing != null) playing.cancel(false);
        playing = null;
    }
}
