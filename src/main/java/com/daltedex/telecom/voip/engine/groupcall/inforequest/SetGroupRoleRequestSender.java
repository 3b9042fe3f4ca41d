/*
 * Handles group-role change requests for AbsInfoRequestSender: pending requests fold into one
 * RequestParamBundle holding the latest member, role and unique values, one request id at a time
 * goes to the delegate's doSetGroupRole, and results return through onSetGroupRoleResult. A
 * pending request needs launching only when it targets a different member than the result.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import com.daltedex.telecom.utils.TextUtils;

class SetGroupRoleRequestSender extends AbsInfoRequestSender {

    private static final String TAG = "SetGroupRoleRequestSender";

    SetGroupRoleRequestSender(IInfoRequestDelegate requestDelegate) {
        super(requestDelegate);
    }

    @Override
    RequestParamBundle mergePendingRequestParam(int requestId, RequestParamBundle currentParamBundle, IInfoRequest.IInfoRequestParam param) {
        // Other param types leave the bundle, possibly null, unchanged.
        if (param instanceof IInfoRequest.SetGroupRoleParam) {
            IInfoRequest.SetGroupRoleParam prm = (IInfoRequest.SetGroupRoleParam) param;

            // The first param object itself becomes the merged param, so the copies below write
            // onto it and each later param overwrites its member, role and unique.
            if (currentParamBundle == null) {
                currentParamBundle = new RequestParamBundle();
                currentParamBundle.mergedParam = prm;
            }

            IInfoRequest.SetGroupRoleParam currentPrm = (IInfoRequest.SetGroupRoleParam) currentParamBundle.mergedParam;
            currentPrm.member = prm.member;
            currentPrm.role = prm.role;
            currentPrm.unique = prm.unique;

            currentParamBundle.pendingRequestIds.add(requestId);
            currentParamBundle.mergedParam = currentPrm;
        }

        return currentParamBundle;
    }

    @Override
    boolean needLaunchPendingRequest(IInfoRequest.IInfoRequestParam result, IInfoRequest.IInfoRequestParam pending) {
        // E.g. result and pending both for member A gives false; pending for member B gives true.
        return result instanceof IInfoRequest.SetGroupRoleParam
                && pending instanceof IInfoRequest.SetGroupRoleParam
                // 被设置 role 的成员不同才需要发送
                && !TextUtils.equals(((IInfoRequest.SetGroupRoleParam) result).member,
                ((IInfoRequest.SetGroupRoleParam) pending).member);
    }

    @Override
    void doSendRequest(RequestParamBundle paramBundle) {
        // Sends nothing for a null bundle, a param of another type or no pending ids.
        if (paramBundle == null
                || !(paramBundle.mergedParam instanceof IInfoRequest.SetGroupRoleParam)
                || paramBundle.pendingRequestIds.size() == 0) {
            return;
        }
        // Only the last pending id is removed and sent; the other merged ids stay in the bundle.
        int requestId = paramBundle.pendingRequestIds.pollLast();
        mRequestDelegate.doSetGroupRole(requestId, ((IInfoRequest.SetGroupRoleParam) paramBundle.mergedParam).member,
                ((IInfoRequest.SetGroupRoleParam) paramBundle.mergedParam).role,
                ((IInfoRequest.SetGroupRoleParam) paramBundle.mergedParam).unique);
    }

    @Override
    void doResultCallback(int requestId, int retCode, IInfoRequest.IInfoRequestParam result) {
        if (result instanceof IInfoRequest.SetGroupRoleParam) {
            mRequestDelegate.onSetGroupRoleResult(requestId, retCode,
                    ((IInfoRequest.SetGroupRoleParam) result).member,
                    ((IInfoRequest.SetGroupRoleParam) result).role,
                    ((IInfoRequest.SetGroupRoleParam) result).unique);
        }
    }
}
