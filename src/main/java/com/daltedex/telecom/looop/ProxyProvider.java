/*
 * Holds the process-wide HTTP proxy address and passes each change to every process of the app
 * where this receiver runs. setHttpProxy stores the value locally, then sends an explicit ordered
 * broadcast carrying the IP and port as extras. onReceive rebuilds a SockAddr from those extras,
 * or clears the value, so the sending process also ends up with a fresh copy. A port of 0 is what
 * signals clearing.
 */
package com.daltedex.telecom.looop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.looop.SockAddr;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;

public class ProxyProvider extends BroadcastReceiver {
    private static final String TAG = "ProxyProvider";

    private static SockAddr sHttpProxy = null;

    public static final String HTTP_PROXY_ACTION = "com.daltedex.walkietalkie.HTTP_PROXY";

    public static final String HTTP_PROXY_IP = "proxy_ip";
    public static final String HTTP_PROXY_PORT = "proxy_port";

    public static void setHttpProxy(SockAddr addr) {
        sHttpProxy = addr;
        TLog.i(TAG, "looop setHttpProxy: " + sHttpProxy);

        // The explicit component plus setPackage keep delivery inside this app.
        Intent intent = new Intent(WalkieTalkie.getContext(), ProxyProvider.class);
        intent.setAction(HTTP_PROXY_ACTION);
        intent.setPackage(WalkieTalkie.getContext().getPackageName());
        if (addr != null) {
            intent.putExtra(HTTP_PROXY_IP, addr.ip);
            intent.putExtra(HTTP_PROXY_PORT, addr.port);
        } else {
            // On clear, both extras are 0; onReceive checks only the port, so the IP value does
            // not matter here.
            intent.putExtra(HTTP_PROXY_IP, 0);
            intent.putExtra(HTTP_PROXY_PORT, 0);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failed send is printed and ignored; the local value has already been set.
        try {
            WalkieTalkie.getContext().sendOrderedBroadcast(intent, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SockAddr getHttpProxy() {
        return sHttpProxy;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (HTTP_PROXY_ACTION.equals(intent.getAction())) {
            // A missing, zero or negative port clears the proxy instead of building an address.
            if (intent.getIntExtra(HTTP_PROXY_PORT, 0) > 0) {
                sHttpProxy = new SockAddr(intent.getStringExtra(HTTP_PROXY_IP), intent.getIntExtra(HTTP_PROXY_PORT, 0));
            } else {
                sHttpProxy = null;
            }
            TLog.i(TAG, "looop setHttpProxy: " + sHttpProxy);
        }
    }



}
