/*
 * Adapts the pivot's message events to an IWalkieTalkieCallback: each event is logged, then
 * forwarded to the callback method it maps to, with arguments passed unchanged. A null callback is
 * allowed and turns every event into a log line only. The message-index events also look up the
 * full message through WalkieTalkie.getMessage, only for the log text.
 */
package com.daltedex.telecom.pivot.basic;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;

public class MessageCallbackWrapper implements IMessageCallbackWrapper {
    private static final String TAG = "MessageCallbackWrapper";

    private final IWalkieTalkieCallback mWalkieTalkieCallback;

    public MessageCallbackWrapper(IWalkieTalkieCallback walkieTalkieCallback) {
        mWalkieTalkieCallback = walkieTalkieCallback;
    }

    @Override
    public void onTransientMessageAppend(String peerId, String messageContent) {
        TLog.d(TAG, "onTransientMessageAppend: peerId=[%s], messageContent=[%s]", peerId,
                messageContent);

        if (mWalkieTalkieCallback != null) {
            mWalkieTalkieCallback.onTransientMessageAppend(peerId, messageContent);
        }
    }

    @Override
    public void onMessageAppend(String peerId, long messageIndex) {
        // getMessage runs even when debug logging is off, since arguments are evaluated before
        // TLog.d is called.
        TLog.d(TAG, "onMessageAppend: peerId=[%s], messageIndex=[%d], message=[%s]", peerId,
                messageIndex, WalkieTalkie.getMessage(peerId, messageIndex));

        if (mWalkieTalkieCallback != null) {
            // Appended messages are reported as group messages.
            mWalkieTalkieCallback.onGroupMessageAppend(peerId, messageIndex);
        }
    }

    @Override
    public void onMessageSent(String peerId, long messageIndex, int retCode) {
        TLog.d(TAG, "onMessageSent: peerId=[%s], messageIndex=[%d], resultCode=[%d], message=[%s]",
                peerId, messageIndex, retCode,
                WalkieTalkie.getMessage(peerId, messageIndex));

        if (mWalkieTalkieCallback != null) {
            mWalkieTalkieCallback.onSentMessage(peerId, messageIndex, retCode);
        }
    }

    @Override
    public void onMessageReceived(String peerId, long messageIndex, int retCode) {
        // Logged at info level, unlike the other events, and forwarded as a download result.
        TLog.i(TAG,
                "onMessageReceived: peerId=[%s], messageIndex=[%d], resultCode=[%d], message=[%s]",
                peerId, messageIndex, retCode,
                WalkieTalkie.getMessage(peerId, messageIndex));

        if (mWalkieTalkieCallback != null) {
            mWalkieTalkieCallback.onDownloadMessage(peerId, messageIndex, retCode);
        }
    }
}
