package com.daltedex.telecom.actionmanager.microcall;

/**
 * Told before and after MicroCallActionManager executes an action on a call.
 */
public interface IMicroCallActionListener {
    /**
     * Paired with onPostExecuteAction, which is called after the action.
     */
    void onPreExecuteAction();

    void onPostExecuteAction();
}
