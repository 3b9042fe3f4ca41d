/*
 * On the package-scoped update action, fetches three remote config files, but only on a high-speed
 * network and once the stored next-fetch time has passed. Each download is queued as its own
 * AsyncTask calling UpdateConfig.updateConfig with the URL plus a token query parameter. The
 * next-fetch time is written by updateConfig only after a successful download, so failed attempts
 * are retried on the next alarm.
 */
package com.daltedex.telecom.looop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.voip.util.NetworkUtils;

public class UpdateReceiver extends BroadcastReceiver {
    public static final String ACTION_UPDATE_LOOOP_CONFIG = ".LOOOP.CONFIG_UPDATE";
    /**
     * Six hours, which is 21,600,000 ms and fits in an int.
     */
    public static final int FETCH_INTERVAL = 6 * 60 * 60 * 1000;

    private final String CONGIF_URL = "http://config.service.example/yellowpage_v3/loop_white_list_url";
    private final String HOSTLIST_URL = "http://config.service.example/yellowpage_v3/looop_hostlist_android";
    private final String SOUND_CONFIG_URL = "http://cdn.service.example/android/default/control/sdk_sound_config.json";

    @Override
    public void onReceive(Context context, Intent intent) {
        if((context.getPackageName() + UpdateReceiver.ACTION_UPDATE_LOOOP_CONFIG).equals(intent.getAction())) {
            // On a slow network the whole alarm is skipped; the next one checks again.
            if (NetworkUtils.isNetworkHighSpeed(context)) {
                long now = System.currentTimeMillis();
                // The default of 0 means nothing has been fetched yet, so the check passes.
                long actionTime = PrefUtil.getKeyLong("LOOOP_NEXT_FETCH_CONFIG_TIME", 0);
                // Example: a success at time T stored T + 3h, so alarms before T + 3h do nothing
                // and later ones fetch again.
                if (actionTime < now) {
                    try {
                        // onReceive runs on the main thread, so each download is handed to an
                        // AsyncTask.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The token comes from preferences, with "default" used when none
                                // is stored.
                                UpdateConfig.updateConfig(CONGIF_URL + "?token=" + PrefEssentialUtil.getKeyString("token_value", "default"), UpdateConfig.LOOOP_DMOAIN);
                                return null;
                            }
                        }.execute();

                        // ENABLE_UPDATE_LOOOP_HOSTLIST is the constant 1, so the host-list task is
                        // always queued.
                        if (UpdateConfig.ENABLE_UPDATE_LOOOP_HOSTLIST == 1) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    UpdateConfig.updateConfig(HOSTLIST_URL + "?token=" + PrefEssentialUtil.getKeyString("token_value", "default"), UpdateConfig.LOOOP_HOSTLIST_PUSH);
                                    return null;
                                }
                            }.execute();
                        }

                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                UpdateConfig.updateConfig(SOUND_CONFIG_URL + "?token=" + PrefEssentialUtil.getKeyString("token_value", "default"), UpdateConfig.SDK_SOUND_CONFIG);
                                return null;
                            }
                        }.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
