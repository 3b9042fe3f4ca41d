/* Stand-in for pjsua2's AudioMedia: an audio port of the conference bridge. Transmissions between ports are
 * noted; a port of a call (Call.getMedia) carries what reaches it to the other party of the call, and a recorder
 * records while some port transmits to it. */
package org.pjsip.pjsua2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioMedia extends Media {
    final Set<AudioMedia> sinks = new CopyOnWriteArraySet<>();
    /** The call whose audio stream this port is (Call.getMedia), or null. */
    Call call;

    public void startTransmit(AudioMedia sink) {
        if (sinks.add(sink) && sink instanceof AudioMediaRecorder) ((AudioMediaRecorder) sink).sources(+1);
    }

    public void stopTransmit(AudioMedia sink) {
        if (sinks.remove(sink) && sink instanceof AudioMediaRecorder) ((AudioMediaRecorder) sink).sources(-1);
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : new AudioMedia();
    }
}
