package com.daltedex.telecom.voip;

/**
 * The kind of a talk prompt handed to {@link TalkStateChangeCallbackInterface#onTalkPrompt}. The engine raises
 * none yet (CallWrapper.onTalkPrompt ignores it), so no kind is named.
 */
public enum TalkPromptType {
}
