/*
 * Collapses rename requests so only the latest group name waits while a rename is outstanding.
 * After the sent rename completes, the waiting name is sent only if TextUtils.equals says it
 * differs from the name just applied. Otherwise every waiting request is answered with the
 * completed name and the derived code.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import com.daltedex.telecom.utils.TextUtils;

class SetGroupNameRequestSender extends AbsInfoRequestSender{
    private static final String TAG = "SetGroupNameRequestSender";
    SetGroupNameRequestSender(IInfoRequestDelegate requestDelegate) {
        super(requestDelegate);
    }

    @Override
    RequestParamBundle mergePendingRequestParam(int requestId, RequestParamBundle currentParamBundle, IInfoRequest.IInfoRequestParam param) {
        if (param instanceof IInfoRequest.SetGroupNameParam) {
            IInfoRequest.SetGroupNameParam prm = (IInfoRequest.SetGroupNameParam) param;
            if (currentParamBundle == null) {
                currentParamBundle = new RequestParamBundle();
                // The first waiting request's param becomes the merged one, and its groupName is
                // overwritten by each later request.
                currentParamBundle.mergedParam = prm;
            }
            IInfoRequest.SetGroupNameParam currentPrm = (IInfoRequest.SetGroupNameParam) currentParamBundle.mergedParam;
            // Example: "A" is in flight, then "B" and "C" arrive; the pending name ends as "C",
            // sent under the id of "C".
            currentPrm.groupName = prm.groupName;
            currentParamBundle.pendingRequestIds.add(requestId);
            currentParamBundle.mergedParam = currentPrm;
        }
        return currentParamBundle;
    }

    @Override
    boolean needLaunchPendingRequest(IInfoRequest.IInfoRequestParam result, IInfoRequest.IInfoRequestParam pending) {
        // Returning to the in-flight name, as in "A" then "B" then "A", leaves nothing to resend.
        return result instanceof IInfoRequest.SetGroupNameParam && pending instanceof IInfoRequest.SetGroupNameParam &&
                !TextUtils.equals(((IInfoRequest.SetGroupNameParam) result).groupName, ((IInfoRequest.SetGroupNameParam) pending).groupName);
    }

    @Override
    void doSendRequest(RequestParamBundle paramBundle) {
        if (paramBundle == null || !(paramBundle.mergedParam instanceof IInfoRequest.SetGroupNameParam)) {
            return;
        }
        if (paramBundle.pendingRequestIds.size() == 0) {
            return;
        }
        // The polled id is the only one the delegate sees for this send.
        int requestId = paramBundle.pendingRequestIds.pollLast();
        mRequestDelegate.doSetGroupName(requestId, ((IInfoRequest.SetGroupNameParam) paramBundle.mergedParam).groupName);
    }

    @Override
    void doResultCallback(int requestId, int retCode, IInfoRequest.IInfoRequestParam result) {
        // Params of other types produce no callback.
        if (result instanceof IInfoRequest.SetGroupNameParam) {
            mRequestDelegate.onSetGroupNameResult(requestId, retCode, ((IInfoRequest.SetGroupNameParam) result).groupName);
        }
    }
}
