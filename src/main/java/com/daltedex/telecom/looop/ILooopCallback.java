package com.daltedex.telecom.looop;

/**
 * Told once looop's local HTTP proxy is up.
 */
public interface ILooopCallback {
    /**
     * It carries nothing but the fact that the proxy is up.
     */
    void onLooopReady();
}
