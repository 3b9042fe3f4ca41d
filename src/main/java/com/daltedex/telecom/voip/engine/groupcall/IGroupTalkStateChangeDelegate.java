package com.daltedex.telecom.voip.engine.groupcall;

import com.daltedex.telecom.voip.MicroCallTalkState;
import com.daltedex.telecom.voip.TalkResponseState;

/**
 * What GroupTalkStateController has the group call do about talking, and the talk state changes it reports.
 */
public interface IGroupTalkStateChangeDelegate {
    void doPreAcquireTalk();

    void doApplyTalk();

    void doReleaseTalk();

    /**
     * talkerId names the member now talking.
     */
    void onTalkStateChange(MicroCallTalkState preState, MicroCallTalkState curState, TalkResponseState talkResponseState,
                           String talkerId);
}
