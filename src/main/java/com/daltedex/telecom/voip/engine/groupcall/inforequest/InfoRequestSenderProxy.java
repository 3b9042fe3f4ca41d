/*
 * Entry point for group info changes. Each public send method wraps its arguments in a parameter
 * object, records which kind the request id belongs to, and hands it to the one sender of that
 * kind. Results arrive only by id, so onInfoRequestResult looks up the recorded kind to route
 * them. One sender per kind is created up front, all sharing the same delegate, so requests of
 * different kinds proceed independently while those of the same kind are serialized.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import android.util.SparseArray;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.voip.engine.facility.OperationIdGenerator;

import java.util.HashMap;
import java.util.HashSet;

public class InfoRequestSenderProxy {
    private static final String TAG = "InfoRequestSenderProxy";

    /**
     * Lets a result carrying only an id find its sender; an entry is written on send and removed
     * when that id's result is routed.
     */
    private final SparseArray<IInfoRequest.InfoRequestType> mRequestIdToTypeMap;
    /**
     * Filled for every InfoRequestType in the constructor, so lookups by a known type find a
     * sender.
     */
    private final HashMap<IInfoRequest.InfoRequestType, AbsInfoRequestSender> mSenderMap;

    public InfoRequestSenderProxy(IInfoRequestDelegate delegate) {
        mRequestIdToTypeMap = new SparseArray<>();
        mSenderMap = new HashMap<>();
        mSenderMap.put(IInfoRequest.InfoRequestType.SET_SILENT, new SetSilentRequestSender(delegate));
        mSenderMap.put(IInfoRequest.InfoRequestType.SET_GROUP_NAME, new SetGroupNameRequestSender(delegate));
        mSenderMap.put(IInfoRequest.InfoRequestType.ADD_GROUP_MEMBER, new AddGroupMemberRequestSender(delegate));
        mSenderMap.put(IInfoRequest.InfoRequestType.REMOVE_GROUP_MEMBER, new RemoveGroupMemberRequestSender(delegate));
        mSenderMap.put(IInfoRequest.InfoRequestType.SET_GROUP_MEMBER_OPTIONS, new SetGroupMemberOptionsRequestSender(delegate));
        mSenderMap.put(IInfoRequest.InfoRequestType.SET_GROUP_ROLE, new SetGroupRoleRequestSender(delegate));
    }

    public void sendSetSilent(boolean isSilent) {
        // Unlike the other send methods, the id comes from OperationIdGenerator and is not
        // returned to the caller.
        int requestId = OperationIdGenerator.generateOperationId();
        doSendRequest(requestId, IInfoRequest.InfoRequestType.SET_SILENT, new IInfoRequest.SetSilentParam(isSilent));
    }

    public void sendSetGroupName(int requestId, String groupName) {
        doSendRequest(requestId, IInfoRequest.InfoRequestType.SET_GROUP_NAME, new IInfoRequest.SetGroupNameParam(groupName));
    }

    public void sendSetGroupMemberOptions(int requestId, String options) {
        doSendRequest(requestId, IInfoRequest.InfoRequestType.SET_GROUP_MEMBER_OPTIONS, new IInfoRequest.SetGroupMemberOptionsParam(options));
    }

    public void sendSetGroupRole(int requestId, String member, String role, boolean unique) {
        doSendRequest(requestId, IInfoRequest.InfoRequestType.SET_GROUP_ROLE, new IInfoRequest.SetGroupRoleParam(member, role, unique));
    }

    public void sendAddGroupMember(int requestId, HashSet<String> memberIds) {
        doSendRequest(requestId, IInfoRequest.InfoRequestType.ADD_GROUP_MEMBER, new IInfoRequest.AddGroupMemberParam(memberIds));
    }

    public void sendRemoveGroupMember(int requestId, HashSet<String> memberIds) {
        doSendRequest(requestId, IInfoRequest.InfoRequestType.REMOVE_GROUP_MEMBER, new IInfoRequest.RemoveGroupMemberParam(memberIds));
    }

    private void doSendRequest(int requestId, IInfoRequest.InfoRequestType type, IInfoRequest.IInfoRequestParam param) {
        // Recorded before the sender is called, so the id is routable as soon as the request is
        // issued.
        mRequestIdToTypeMap.put(requestId, type);
        mSenderMap.get(type).sendInfoRequest(requestId, param);
    }

    public void onInfoRequestResult(int requestId, int retCode) {
        IInfoRequest.InfoRequestType requestType = mRequestIdToTypeMap.get(requestId);
        // An id with no recorded kind is logged and dropped without reaching any sender.
        if (requestType == null) {
            TLog.w(TAG, String.format("onInfoRequestResult: failed to find requestId=[%d], return!!!", requestId));
            return;
        }
        mSenderMap.get(requestType).onInfoRequestResult(requestId, retCode);
        // Removed only after the sender has handled the result for this id.
        mRequestIdToTypeMap.remove(requestId);
    }

}
