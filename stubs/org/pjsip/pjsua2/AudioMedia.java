/* Stand-in for pjsua2's AudioMedia: an audio port; transmissions between ports are only noted. */
package org.pjsip.pjsua2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AudioMedia extends Media {
    final Set<AudioMedia> sinks = new CopyOnWriteArraySet<>();

    public void startTransmit(AudioMedia sink) { sinks.add(sink); }
    public void stopTransmit(AudioMedia sink) { sinks.remove(sink); }

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : new AudioMedia();
    }
}
