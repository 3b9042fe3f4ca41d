/*
 * Collapses set-member-options requests so only the newest options string is pending while a send
 * is outstanding. When the sent request completes, the pending value is sent only if it differs
 * from the options just applied, compared with TextUtils.equals. Otherwise the pending requests
 * are answered with the finished request's options.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import com.daltedex.telecom.utils.TextUtils;

class SetGroupMemberOptionsRequestSender extends AbsInfoRequestSender {
    private static final String TAG = "SetGroupMemberOptionsRequestSender";
    SetGroupMemberOptionsRequestSender(IInfoRequestDelegate requestDelegate) {
        super(requestDelegate);
    }

    @Override
    RequestParamBundle mergePendingRequestParam(int requestId, RequestParamBundle currentParamBundle, IInfoRequest.IInfoRequestParam param) {
        if (param instanceof IInfoRequest.SetGroupMemberOptionsParam) {
            IInfoRequest.SetGroupMemberOptionsParam prm = (IInfoRequest.SetGroupMemberOptionsParam) param;
            if (currentParamBundle == null) {
                currentParamBundle = new RequestParamBundle();
                // The first pending request's own param object becomes the merged one, and later
                // requests overwrite its options field.
                currentParamBundle.mergedParam = prm;
            }
            IInfoRequest.SetGroupMemberOptionsParam currentPrm = (IInfoRequest.SetGroupMemberOptionsParam) currentParamBundle.mergedParam;
            // Last writer wins: pending "x" followed by "y" is sent as "y" under the later
            // request's id.
            currentPrm.options = prm.options;
            currentParamBundle.pendingRequestIds.add(requestId);
            currentParamBundle.mergedParam = currentPrm;
        }
        return currentParamBundle;
    }

    @Override
    boolean needLaunchPendingRequest(IInfoRequest.IInfoRequestParam result, IInfoRequest.IInfoRequestParam pending) {
        // Example: sent "x" and pending "x" compare equal, so nothing is resent and the merged
        // requests are answered with the result of "x".
        return result instanceof IInfoRequest.SetGroupMemberOptionsParam && pending instanceof IInfoRequest.SetGroupMemberOptionsParam
                && !TextUtils.equals(((IInfoRequest.SetGroupMemberOptionsParam) result).options, ((IInfoRequest.SetGroupMemberOptionsParam) pending).options);
    }

    @Override
    void doSendRequest(RequestParamBundle paramBundle) {
        if (paramBundle == null || !(paramBundle.mergedParam instanceof IInfoRequest.SetGroupMemberOptionsParam)) {
            return;
        }
        if (paramBundle.pendingRequestIds.size() == 0) {
            return;
        }
        // Sends under the newest merged id, leaving the earlier ids to be answered when its result
        // arrives.
        int requestId = paramBundle.pendingRequestIds.pollLast();
        mRequestDelegate.doSetGroupMemberOptions(requestId, ((IInfoRequest.SetGroupMemberOptionsParam) paramBundle.mergedParam).options);
    }

    @Override
    void doResultCallback(int requestId, int retCode, IInfoRequest.IInfoRequestParam result) {
        // Params of other types produce no callback.
        if (result instanceof IInfoRequest.SetGroupMemberOptionsParam) {
            mRequestDelegate.onSetGroupMemberOptionsResult(requestId, retCode, ((IInfoRequest.SetGroupMemberOptionsParam) result).options);
        }
    }
}
