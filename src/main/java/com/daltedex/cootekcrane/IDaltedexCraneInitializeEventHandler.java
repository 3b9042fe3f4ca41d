/*
 * Callbacks reporting whether initialization succeeded, with the app id given on success.
 */
package com.daltedex.cootekcrane;

public interface IDaltedexCraneInitializeEventHandler {
    void onInitializeSuccessful(String appId);
    void onInitializeFailed();
}
