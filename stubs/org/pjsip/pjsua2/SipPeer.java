/*
 * Stand-in only (no pjsua2 counterpart): a party outside the app that the stand-in SIP server knows: the claw
 * machine, a game server, another user. Register it with SipStandIn.register (reachable by id for 1:1 calls,
 * messages and group invitations) and/or SipStandIn.join (member of a group). Its methods run on the engine
 * thread, in order; they must not block. A room is a group id ("10001@dialer.group.vendor.example") or, for a 1:1 call,
 * the call's SIP Call-ID.
 */
package org.pjsip.pjsua2;

import java.util.Map;

public interface SipPeer {
    /** Someone joined (true) or left (false) a room this peer is in. */
    default void onMember(String room, String user, boolean joined) { }

    /** An app user calls this peer, or invites it into a group (room = group id); return the SIP answer: 200 takes it. */
    default int onIncomingCall(String room, String fromUser, Map<String, String> headers) { return 200; }

    /** The app user's answer to this peer's call (SipStandIn.call): 180, 200 or a final refusal. */
    default void onCallAnswer(String room, String user, int code) { }

    /** An RTP payload an app user sent to the room (Call.sendRTP). */
    default void onRtp(String room, String fromUser, SendRTPParam rtp) { }

    /** A message, group request or INFO from an app user, addressed to a room this peer is in or to this peer. */
    default void onMessage(String to, String fromUser, String contentType, String body) { }

    /** The talk floor of a room was taken (true) or given back (false). */
    default void onTalk(String room, String talker, boolean talking) { }
}
