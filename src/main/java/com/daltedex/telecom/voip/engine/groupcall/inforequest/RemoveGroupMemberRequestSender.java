/*
 * Folds remove-member requests by taking the union of their member ids, so one send removes
 * everyone asked for while an earlier removal was outstanding. The merged set is sent again
 * whenever it holds at least one id, and each result reports the member set of the request that
 * completed.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import java.util.HashSet;

class RemoveGroupMemberRequestSender extends AbsInfoRequestSender {
    private static final String TAG = "RemoveGroupMemberRequestSender";
    RemoveGroupMemberRequestSender(IInfoRequestDelegate requestDelegate) {
        super(requestDelegate);
    }

    @Override
    RequestParamBundle mergePendingRequestParam(int requestId, RequestParamBundle currentParamBundle, IInfoRequest.IInfoRequestParam param) {
        if (param instanceof IInfoRequest.RemoveGroupMemberParam) {
            IInfoRequest.RemoveGroupMemberParam prm = (IInfoRequest.RemoveGroupMemberParam) param;
            // A new empty set is created for the first pending request, so the caller's set is not
            // modified by later merges.
            if (currentParamBundle == null) {
                currentParamBundle = new RequestParamBundle();
                currentParamBundle.mergedParam = new IInfoRequest.RemoveGroupMemberParam(new HashSet<String>());
            }
            IInfoRequest.RemoveGroupMemberParam currentPrm = (IInfoRequest.RemoveGroupMemberParam) currentParamBundle.mergedParam;
            // Duplicates collapse: pending {a} plus {a, b} is sent as {a, b}.
            for (String memberId : prm.memberIds) {
                currentPrm.memberIds.add(memberId);
            }
            currentParamBundle.pendingRequestIds.add(requestId);
            currentParamBundle.mergedParam = currentPrm;
        }
        return currentParamBundle;
    }

    @Override
    boolean needLaunchPendingRequest(IInfoRequest.IInfoRequestParam result, IInfoRequest.IInfoRequestParam pending) {
        // Any non-empty pending set is resent, even if the finished removal already covered those
        // ids.
        return result instanceof IInfoRequest.RemoveGroupMemberParam && pending instanceof IInfoRequest.RemoveGroupMemberParam
                && (((IInfoRequest.RemoveGroupMemberParam) pending).memberIds != null && !((IInfoRequest.RemoveGroupMemberParam) pending).memberIds.isEmpty());
    }

    @Override
    void doSendRequest(RequestParamBundle paramBundle) {
        if (paramBundle == null || !(paramBundle.mergedParam instanceof IInfoRequest.RemoveGroupMemberParam)) {
            return;
        }
        if (paramBundle.pendingRequestIds.size() == 0) {
            return;
        }
        // Sends under the newest merged id and removes it from the bundle, so the earlier ids are
        // answered with the derived code when this one returns.
        int requestId = paramBundle.pendingRequestIds.pollLast();
        mRequestDelegate.doRemoveGroupMember(requestId, ((IInfoRequest.RemoveGroupMemberParam) paramBundle.mergedParam).memberIds);
    }

    @Override
    void doResultCallback(int requestId, int retCode, IInfoRequest.IInfoRequestParam result) {
        // Params of other types produce no callback.
        if (result instanceof IInfoRequest.RemoveGroupMemberParam) {
            mRequestDelegate.onRemoveGroupMemberResult(requestId, retCode, ((IInfoRequest.RemoveGroupMemberParam) result).memberIds);
        }
    }
}
