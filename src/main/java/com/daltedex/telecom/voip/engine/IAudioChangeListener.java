/*
 * Is told when audio output switches to or away from the speaker.
 */
package com.daltedex.telecom.voip.engine;

public interface IAudioChangeListener {
    void onAudioSpeakerModeChange(boolean isSpeaker);
}
