/*
 * Callbacks for playing one local audio item: start, completion, failure, and progress given as a
 * current value against a total.
 */
package com.daltedex.telecom.actionmanager.engine;

import com.daltedex.telecom.actionmanager.playback.LocalAudioInfo;

public interface ILocalAudioPlayListener {
    void onLocalAudioPlayStart(LocalAudioInfo localAudioInfo);

    void onLocalAudioPlayCompleted(LocalAudioInfo localAudioInfo);

    void onLocalAudioPlayFailed(LocalAudioInfo localAudioInfo);

    void onProgressUpdated(LocalAudioInfo localAudioInfo, int currentProgress, int totalProgress);
}
