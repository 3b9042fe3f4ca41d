/*
 * Folds add-member requests by taking the union of their member ids, so one send covers everyone
 * asked for while an earlier send was outstanding. A pending union is relaunched whenever it holds
 * at least one id. Results go to the delegate with the member set of the request that completed.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import java.util.HashSet;

class AddGroupMemberRequestSender extends AbsInfoRequestSender {
    private static final String TAG = "AddGroupMemberRequestSender";
    AddGroupMemberRequestSender(IInfoRequestDelegate requestDelegate) {
        super(requestDelegate);
    }

    @Override
    RequestParamBundle mergePendingRequestParam(int requestId, RequestParamBundle currentParamBundle, IInfoRequest.IInfoRequestParam param) {
        if (param instanceof IInfoRequest.AddGroupMemberParam) {
            IInfoRequest.AddGroupMemberParam prm = (IInfoRequest.AddGroupMemberParam) param;
            // The first pending request gets a new empty set, so ids are copied into a set owned
            // by the bundle rather than into the caller's set.
            if (currentParamBundle == null) {
                currentParamBundle = new RequestParamBundle();
                currentParamBundle.mergedParam = new IInfoRequest.AddGroupMemberParam(new HashSet<String>());
            }
            IInfoRequest.AddGroupMemberParam currentPrm = (IInfoRequest.AddGroupMemberParam) currentParamBundle.mergedParam;
            // HashSet drops duplicates: pending {a, b} plus {b, c} becomes {a, b, c}.
            for (String memberId : prm.memberIds) {
                currentPrm.memberIds.add(memberId);
            }
            // Params of any other type fall through unmerged, and the bundle is returned as given,
            // possibly null.
            currentParamBundle.pendingRequestIds.add(requestId);
            currentParamBundle.mergedParam = currentPrm;
        }
        return currentParamBundle;
    }

    @Override
    boolean needLaunchPendingRequest(IInfoRequest.IInfoRequestParam result, IInfoRequest.IInfoRequestParam pending) {
        // Relaunch depends only on the pending set being non-empty, not on whether the finished
        // request already added those ids.
        return result instanceof IInfoRequest.AddGroupMemberParam && pending instanceof IInfoRequest.AddGroupMemberParam
                && (((IInfoRequest.AddGroupMemberParam) pending).memberIds != null && !((IInfoRequest.AddGroupMemberParam) pending).memberIds.isEmpty());
    }

    @Override
    void doSendRequest(RequestParamBundle paramBundle) {
        if (paramBundle == null || !(paramBundle.mergedParam instanceof IInfoRequest.AddGroupMemberParam)) {
            return;
        }
        if (paramBundle.pendingRequestIds.size() == 0) {
            return;
        }
        // Removing the id leaves only the ids merged behind it, which onInfoRequestResult answers
        // with the derived code.
        int requestId = paramBundle.pendingRequestIds.pollLast(); // send with the last request id
        mRequestDelegate.doAddGroupMember(requestId, ((IInfoRequest.AddGroupMemberParam) paramBundle.mergedParam).memberIds);
    }

    @Override
    void doResultCallback(int requestId, int retCode, IInfoRequest.IInfoRequestParam result) {
        // Params of other types produce no callback.
        if (result instanceof IInfoRequest.AddGroupMemberParam) {
            mRequestDelegate.onAddGroupMemberResult(requestId, retCode, ((IInfoRequest.AddGroupMemberParam) result).memberIds);
        }
    }
}
