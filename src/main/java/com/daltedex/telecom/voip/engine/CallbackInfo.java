package com.daltedex.telecom.voip.engine;

/**
 * The two numbers of a call back: the kernel calls the callee back for the caller.
 */
public class CallbackInfo {
    /**
     * Both numbers are final, so one info never changes after it is built.
     */
    private final String mCaller;
    private final String mCallee;

    public CallbackInfo(String caller, String callee) {
        mCaller = caller;
        mCallee = callee;
    }

    public String getCaller() {
        return mCaller;
    }

    public String getCallee() {
        return mCallee;
    }

    @Override
    public String toString() {
        // Both numbers go into the text, so a log line with this info shows them.
        return "CallbackInfo{caller='" + mCaller + "', callee='" + mCallee + "'}";
    }
}
