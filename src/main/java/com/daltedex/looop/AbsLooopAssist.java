/*
 * A set of hooks the app implements and passes to Looop.init. Through them the app supplies its
 * context, configuration path, identity strings, per-protocol accounts and endpoints, and device,
 * battery, network and SIM state. The same object also receives notifications about account
 * errors, signal changes, disconnects, write readiness, feedback and records. Every member is
 * abstract, so an implementation must supply all of them.
 */
package com.daltedex.looop;

import android.content.Context;

public abstract class AbsLooopAssist {

    public abstract Context getContext();

    public abstract String getConfigPath();

    public abstract String getUserAgent();

    public abstract String getProductName();

    public abstract String getAppVersion();

    public abstract String getGroupName();

    public abstract int getLogStatus();

    /**
     * Pairs with getAccount below; both are keyed by the same protocol value.
     */
    public abstract int getAccountSize(int protocol);

    public abstract Account getAccount(int protocol, int id);

    public abstract String getEpFrom(int protocol);

    public abstract String getEpTo(int protocol);

    public abstract int getAppStatus();

    public abstract int getSysStatus();

    public abstract int getRoamingStatus();

    public abstract double queryTimeRemaining();

    public abstract double getOsVersion();

    public abstract double getBatteryLevel();

    public abstract String getNetwork();

    public abstract int getNetworkStatus();

    public abstract int getNetworkType();

    public abstract String getWifiIdentity();

    public abstract String getWifiBssid();

    public abstract String getNetworkMcc();

    public abstract String getNetworkMnc();

    public abstract String getSimMcc();

    public abstract String getSimMnc();

    public abstract void onAccountError(int protocol);

    public abstract void onSignalChanged();

    public abstract void newBackgroundTask();

    public abstract void record(String type, String reason);

    public abstract void onInfoFeedback(String content);

    public abstract void onWriteReady();

    public abstract void onSipDisconnect();

    public abstract void onHttpDisconnect();
}
