/*
 * Serializes requests of one kind so that at most one is in flight. The first request is sent at
 * once, and the subclass folds any request that arrives while it is outstanding into a single
 * pending bundle. When a result arrives it is reported, and then the pending bundle is either sent
 * as one request or answered without being sent. Subclasses supply the merge, the relaunch test,
 * the send and the callback, while both entry methods share the bundle fields and the id map.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import android.util.SparseArray;

import com.daltedex.telecom.tools.debug.TLog;

import java.util.LinkedList;

abstract class AbsInfoRequestSender {
    private static final String TAG = "AbsInfoRequestSender";

    IInfoRequestDelegate mRequestDelegate;

    AbsInfoRequestSender(IInfoRequestDelegate requestDelegate) {
        mRequestDelegate = requestDelegate;
        mSendingParamBundleMap = new SparseArray<>();
    }

    /**
     * pendingRequestIds holds the ids this bundle answers. Subclass doSendRequest polls the last
     * one out as the id to send, so afterwards only the ids merged behind it remain.
     */
    class RequestParamBundle {
        IInfoRequest.IInfoRequestParam mergedParam;
        LinkedList<Integer> pendingRequestIds = new LinkedList<>();
    }

    /**
     * Bundle awaiting a result; null means the next request is sent at once.
     */
    private RequestParamBundle mBundleSending = null;
    private RequestParamBundle mBundlePending = null;
    /**
     * Keyed only by the id actually sent, so results for merged ids find nothing here.
     */
    private SparseArray<RequestParamBundle> mSendingParamBundleMap;

    void sendInfoRequest(int requestId, IInfoRequest.IInfoRequestParam param) {
        if (mBundleSending == null) {
            mBundleSending = new RequestParamBundle();
            mBundleSending.mergedParam = param;
            mBundleSending.pendingRequestIds.add(requestId);
            mSendingParamBundleMap.put(requestId, mBundleSending);
            doSendRequest(mBundleSending);
        } else {
            mBundlePending = mergePendingRequestParam(requestId, mBundlePending, param);
        }
    }

    void onInfoRequestResult(int requestId, int retCode) {
        RequestParamBundle paramBundle = mSendingParamBundleMap.get(requestId);
        if (paramBundle == null) {
            TLog.w(TAG, String.format("onInfoRequestResult: failed to find paramBundle for requestId=[%d], return!!!", requestId));
            return;
        }
        doResultCallback(requestId, retCode, paramBundle.mergedParam);

        mSendingParamBundleMap.remove(requestId); // remove this result

        // Example: 7 is sent, then 8 and 9 arrive and merge into pending [8, 9]. On 7's result, 7
        // gets its callback. Its own list is empty because 7 was polled at send time. The pending
        // bundle is then mapped under 9 and sent as 9, leaving [8] to be answered when 9 returns.
        if (mBundlePending != null && needLaunchPendingRequest(paramBundle.mergedParam, mBundlePending.mergedParam)) {
            // result codes for requests that were merged into the finished request
            int ret = retCode == 0 ? 3 : 4;
            for (Integer pendingRequestId : paramBundle.pendingRequestIds) {
                if (pendingRequestId != requestId) {
                    doResultCallback(pendingRequestId, ret, paramBundle.mergedParam);
                }
            }
            mBundleSending = mBundlePending;
            mBundlePending = null;
            // Keyed by the last id, which is the same one doSendRequest then polls and sends.
            mSendingParamBundleMap.put(mBundleSending.pendingRequestIds.getLast(), mBundleSending);
            doSendRequest(mBundleSending);
        } else {
            // No relaunch: the finished bundle's leftover ids and all pending ids get the derived
            // code with the finished request's params, and the pending bundle is dropped unsent.
            LinkedList<Integer> pendingRequestIds = new LinkedList<>();
            if (paramBundle.pendingRequestIds != null && !paramBundle.pendingRequestIds.isEmpty()) {
                pendingRequestIds.addAll(paramBundle.pendingRequestIds);
            }
            if (mBundlePending != null && mBundlePending.pendingRequestIds != null && !mBundlePending.pendingRequestIds.isEmpty()) {
                pendingRequestIds.addAll(mBundlePending.pendingRequestIds);
            }

            if (!pendingRequestIds.isEmpty()) {
                // result codes for requests that were merged into another request
                int ret = retCode == 0 ? 3 : 4;
                for (Integer pendingRequestId : pendingRequestIds) {
                    doResultCallback(pendingRequestId, ret, paramBundle.mergedParam);
                }
            }
            mBundleSending = null;
            mBundlePending = null;
        }
    }

    abstract RequestParamBundle mergePendingRequestParam(int requestId, RequestParamBundle currentParamBundle, IInfoRequest.IInfoRequestParam param);
    abstract boolean needLaunchPendingRequest(IInfoRequest.IInfoRequestParam result, IInfoRequest.IInfoRequestParam pending);
    abstract void doSendRequest(RequestParamBundle paramBundle);
    abstract void doResultCallback(int requestId, int retCode, IInfoRequest.IInfoRequestParam result);
}
