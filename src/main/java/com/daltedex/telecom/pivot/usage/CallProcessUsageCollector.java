/*
 * Reports each call-process step as a usage record. onCallProcessStateChanged puts the call id and
 * reason into a map and passes it, under one fixed path, to doUsageCollection, which forwards it
 * to the WalkieTalkie callback's record method.
 */
package com.daltedex.telecom.pivot.usage;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;

import java.util.HashMap;

import static com.daltedex.telecom.pivot.usage.CallProcessUsageConsts.KEY_CALL_ID;
import static com.daltedex.telecom.pivot.usage.CallProcessUsageConsts.KEY_REASON;
import static com.daltedex.telecom.pivot.usage.CallProcessUsageConsts.PATH_SDK_CALL_PROCESS;

public class CallProcessUsageCollector {
    private static final String TAG = "CallProcessUsageCollector";

    /**
     * 记录通话过程中每一步的动作
     * @param callId
     * @param reason
     */
    public static void onCallProcessStateChanged(String callId, String reason) {
        TLog.i(TAG, String.format("onCallProcessStateChanged: callId=[%s], reason=[%s]", callId, reason));
        HashMap<String, Object> infoMap = new HashMap<>();
        infoMap.put(KEY_CALL_ID, callId);
        infoMap.put(KEY_REASON, reason);

        doUsageCollection(PATH_SDK_CALL_PROCESS, infoMap);
    }

    /**
     * Reads the callback again on every call instead of caching it, so records are dropped with a
     * warning while none is registered and flow again once one is.
     */
    private static void doUsageCollection(String path, HashMap<String, Object> value) {
        if (WalkieTalkie.getCallback() == null) {
            TLog.w(TAG, "doUsageCollection: IWalkieTalkieCallback is null, return!!!");
            return;
        }

        TLog.i(TAG, String.format("doUsageCollection: path=[%s], value=[%s]", path, value.toString()));
        WalkieTalkie.getCallback().record(path, value);
    }
}
