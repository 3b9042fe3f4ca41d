/*
 * isNetworkAvailable asks the SDK's context for ConnectivityManager and reports whether an active
 * network exists and is connected.
 */
package com.daltedex.telecom.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daltedex.telecom.WalkieTalkie;

/**
 * Whether the SDK's context has a connected network (asks ConnectivityManager).
 */
public class NetworkUtil {

    public static boolean isNetworkAvailable() {
        Context context = WalkieTalkie.getContext();
        // Without an SDK context there is no way to ask, which counts as no network.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is only connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
