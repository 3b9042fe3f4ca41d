/*
 * Told when the app moves between foreground and background.
 */
package com.daltedex.telecom.actionmanager.microcall;

public interface IAppStateChangeListener {
    void onAppMoveToForeground();

    void onAppMoveToBackground();
}
