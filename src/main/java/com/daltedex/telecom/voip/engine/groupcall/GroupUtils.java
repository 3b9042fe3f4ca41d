/*
 * Builds SIP URI strings: "sip:" plus a group id, and one fixed invite URI.
 */
package com.daltedex.telecom.voip.engine.groupcall;

class GroupUtils {
    static String formatGroupUriById(String groupId) {
        return String.format("sip:%s", groupId);
    }

    static String formatInviteUri() {
        return String.format("sip:%s@%s", "new", "groupcall.example");
    }
}
