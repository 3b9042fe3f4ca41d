package com.daltedex.telecom.actionmanager.invitecode;

/**
 * The answers of the invite code server (InviteCodeManager): a generated code, the group a code names, or an error
 * for the group or code asked about.
 */
public interface ITempGroupCallback {
    /**
     * Each request has its own answer method, and every kind of failure comes through onError.
     */
    void onInviteCodeResponse(String inviteCode);

    void onQueryCodeResponse(String groupId);

    void onError(String errorMessage, String peerId);
}
