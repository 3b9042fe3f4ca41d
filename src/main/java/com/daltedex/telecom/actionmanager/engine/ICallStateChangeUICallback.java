package com.daltedex.telecom.actionmanager.engine;

import com.daltedex.telecom.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.telecom.voip.MicroCallTalkState;

/**
 * The UI side of call state changes: what the user did with a call or a group, on top of the micro call
 * state changes (StateEngine is handed to the kernel as the MicroCallStateChangeCallbackInterface).
 */
public interface ICallStateChangeUICallback extends MicroCallStateChangeCallbackInterface {
    void onUserAnswer(String peerId);

    void onUserHangup(String peerId);

    void onUserDeclineGroupInvite(String peerId);

    void onUserJoinGroup(String peerId);

    /**
     * Unlike the other user actions, quitting a group also carries a MicroCallTalkState.
     */
    void onUserQuitGroup(String peerId, MicroCallTalkState microCallTalkState);
}
