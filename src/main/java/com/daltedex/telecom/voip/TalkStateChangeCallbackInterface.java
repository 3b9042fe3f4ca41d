/*
 * Receives a micro call's talk events: state transitions with their talk response, prompts,
 * recorded sound, and requests for more offline voice.
 */
package com.daltedex.telecom.voip;

public interface TalkStateChangeCallbackInterface {
    void onTalkStateChange(MicroCallInterface microCallInterface, MicroCallTalkState prevState, MicroCallTalkState currentState,
                           TalkResponseState talkResponseState);

    void onTalkPrompt(MicroCallInterface microCallInterface, TalkPromptType talkPromptType);

    /**
     * roomId and sentenceId here are the same pair of ids that onNeedAdditionalOfflineVoice uses.
     */
    void onRecordSoundCallback(MicroCallInterface microCallInterface, byte[] soundStream, long startTime, long duration,
                               boolean isUnread, boolean isMine, long roomId, long sentenceId, boolean isGoodQuality);

    void onNeedAdditionalOfflineVoice(MicroCallInterface microCallInterface, long roomId, long sentenceId, boolean uploadFile);
}
