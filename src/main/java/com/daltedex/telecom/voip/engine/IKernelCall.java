package com.daltedex.telecom.voip.engine;

/**
 * A call the kernel keeps (MicroCall, FreeCall, GroupCore): its type, its peer and the CallWrapper (the engine's
 * call) under it, told when the kernel connects and disconnects.
 */
public interface IKernelCall {
    int getCallType();

    String getPeerId();

    /**
     * Tells whether a CallWrapper is attached; replaceCallWrapper swaps it for another one.
     */
    boolean hasCallWrapper();

    void replaceCallWrapper(CallWrapper cw);

    void onNotifyConnected();

    void onNotifyDisconnected();
}
