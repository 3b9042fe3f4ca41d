/*
 * Handles set-silent requests for AbsInfoRequestSender: pending requests merge into one bundle
 * whose param holds the latest isSilent value, one request id at a time is sent through the
 * delegate's doSetSilent, and results return via onSetSilentResult. A pending request needs
 * launching only when its isSilent differs from the result.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

class SetSilentRequestSender extends AbsInfoRequestSender {

    private static final String TAG = "SetSilentRequestSender";

    SetSilentRequestSender(IInfoRequestDelegate requestDelegate) {
        super(requestDelegate);
    }

    @Override
    RequestParamBundle mergePendingRequestParam(int requestId, RequestParamBundle currentParamBundle, IInfoRequest.IInfoRequestParam param) {
        if (param instanceof IInfoRequest.SetSilentParam) {
            IInfoRequest.SetSilentParam prm = (IInfoRequest.SetSilentParam) param;

            if (currentParamBundle == null) {
                currentParamBundle = new RequestParamBundle();
                currentParamBundle.mergedParam = prm;
            }

            // Each merge replaces the merged param with a fresh SetSilentParam carrying the newest
            // isSilent, so the caller's object is not written to; e.g. merging true then false
            // leaves false.
            currentParamBundle.mergedParam = new IInfoRequest.SetSilentParam(prm.isSilent);
            currentParamBundle.pendingRequestIds.add(requestId);
        }

        return currentParamBundle;
    }

    @Override
    boolean needLaunchPendingRequest(IInfoRequest.IInfoRequestParam result, IInfoRequest.IInfoRequestParam pending) {
        return result instanceof IInfoRequest.SetSilentParam
                && pending instanceof IInfoRequest.SetSilentParam
                // setSilent 值不同才需要发送
                && (((IInfoRequest.SetSilentParam) result).isSilent != ((IInfoRequest.SetSilentParam) pending).isSilent);
    }

    @Override
    void doSendRequest(RequestParamBundle paramBundle) {
        // Sends nothing for a null bundle, a param of another type or no pending ids; otherwise
        // only the last id is removed and sent.
        if (paramBundle == null
                || !(paramBundle.mergedParam instanceof IInfoRequest.SetSilentParam)
                || paramBundle.pendingRequestIds.size() == 0) {
            return;
        }
        int requestId = paramBundle.pendingRequestIds.pollLast();
        mRequestDelegate.doSetSilent(requestId, ((IInfoRequest.SetSilentParam) paramBundle.mergedParam).isSilent);
    }

    @Override
    void doResultCallback(int requestId, int retCode, IInfoRequest.IInfoRequestParam result) {
        if (result instanceof IInfoRequest.SetSilentParam) {
            mRequestDelegate.onSetSilentResult(requestId, retCode, ((IInfoRequest.SetSilentParam) result).isSilent);
        }
    }
}
