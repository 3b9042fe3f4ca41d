package com.daltedex.looop;

import android.content.Context;
import android.content.Intent;

public class Looop {

    /** Brings looop up: its files, then its keep-alive (LooopService) and proxy-check (LooopProxyCheckService) services. */
    public static void init(Context context, AbsLooopAssist assist) {
        // The core is started before either service is asked to start.
        new LooopCore(context, assist).sendStart();
        context.startService(new Intent(context, LooopService.class));
        context.startService(new Intent(context, LooopProxyCheckService.class));
    }
}
