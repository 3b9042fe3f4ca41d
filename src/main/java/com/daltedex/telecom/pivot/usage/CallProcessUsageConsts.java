/*
 * Holds the record path and the map keys that CallProcessUsageCollector uses for call-process
 * steps.
 */
package com.daltedex.telecom.pivot.usage;

class CallProcessUsageConsts {
    public static final String PATH_SDK_CALL_PROCESS = "path_sdk_call_process";
    public static final String KEY_REASON = "reason";
    public static final String KEY_CALL_ID = "call_id";
}
