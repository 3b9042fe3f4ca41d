package com.daltedex.telecom.actionmanager.chatmessage;

import com.daltedex.telecom.actionmanager.playback.LocalAudioInfo;

/**
 * The screen that shows the playback of chat messages; its id names the playback in progress.
 */
public interface IPlaybackUiListener {
    String getUiListenerId();

    void onLocalAudioPlayStart(LocalAudioInfo localAudioInfo);

    void onLocalAudioPlayCompleted(LocalAudioInfo localAudioInfo);

    /**
     * currentProgress counts toward totalProgress, and both are in the same unit.
     */
    void onProgressUpdated(LocalAudioInfo localAudioInfo, int currentProgress, int totalProgress);
}
