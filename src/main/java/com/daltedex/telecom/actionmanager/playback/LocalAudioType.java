package com.daltedex.telecom.actionmanager.playback;

/**
 * What kind of local audio is played: a sequence of played back messages.
 */
public enum LocalAudioType {
    /**
     * PLAYBACK_SEQUENCE is the only kind there is.
     */
    PLAYBACK_SEQUENCE
}
