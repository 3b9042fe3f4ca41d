/*
 * Service that schedules a repeating wake-up alarm, every 30 seconds, whose PendingIntent starts
 * this same service. Each start then broadcasts an action made of the package name plus
 * PROXY_CHECK_POSTFIX, so receivers for that action are woken on the alarm's schedule.
 * START_STICKY asks the system to recreate the service if it is killed.
 */
package com.daltedex.looop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LooopProxyCheckService extends Service {

    public static final String PROXY_CHECK_POSTFIX = ".LOOOPLA.PROXY.CHECK";

    /**
     * 30 * 1000 ms = 30 seconds between alarms.
     */
    private static final long CHECK_INTERVAL = 30 * 1000;

    public LooopProxyCheckService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupProxyCheck();
    }

    private void setupProxyCheck() {
        try {
            AlarmManager mAlarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
            Intent mIntent = new Intent(this,
                    LooopProxyCheckService.class);
            // Request code 0 with the same target intent yields an equal PendingIntent on every
            // onCreate, so setRepeating replaces the earlier alarm instead of adding another.
            PendingIntent pi = PendingIntent.getService(this, 0, mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // A trigger time of 0 is already in the past, so the first alarm fires at once.
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, CHECK_INTERVAL,
                    pi);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For package a.b the action is "a.b.LOOOPLA.PROXY.CHECK".
        sendBroadcast(new Intent(getPackageName() + PROXY_CHECK_POSTFIX));
        return START_STICKY;
    }
}
