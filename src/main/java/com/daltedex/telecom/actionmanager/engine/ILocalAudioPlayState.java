/*
 * Reports a LocalAudioPlayer play state with its progress and current size.
 */
package com.daltedex.telecom.actionmanager.engine;

public interface ILocalAudioPlayState {
    void onLocalAudioPlayState(LocalAudioPlayer.PlayState playState, int progress, int currentSize);
}
