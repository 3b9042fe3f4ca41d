package com.daltedex.telecom.actionmanager.engine;

/**
 * What the user's end is doing with the audio.
 */
public enum UserEndState {
    /**
     * VACANT means none of the activities listed after it.
     */
    VACANT,
    PLAYING_LOCAL_AUDIO,
    TALKING,
    LISTENING,
    PLAYING_RINGTONE
}
