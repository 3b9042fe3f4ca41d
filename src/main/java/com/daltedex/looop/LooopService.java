/*
 * Service that sets a repeating wake-up alarm every five minutes, whose PendingIntent restarts
 * this service. Each start broadcasts the package name plus ALARM_POSTFIX. This keeps a periodic
 * tick going for whatever listens to that action, with START_STICKY asking for recreation after
 * the process is killed.
 */
package com.daltedex.looop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LooopService extends Service {

    public static final String ALARM_POSTFIX = ".LOOOPLA.ALARM";

    /**
     * 5 * 60 * 1000 = 300000 ms, i.e. five minutes.
     */
    private static final long INTERVAL = 5 * 60 * 1000;

    public LooopService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupAlarm();
    }

    private void setupAlarm() {
        try {
            AlarmManager mAlarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
            Intent mIntent = new Intent(this,
                    LooopService.class);
            PendingIntent pi = PendingIntent.getService(this, 0, mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Trigger time 0 lies in the past, so the first alarm fires immediately; re-creating
            // the service replaces the same alarm because the PendingIntent matches.
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, INTERVAL,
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
        try {
            // A failing broadcast is swallowed so the service still returns START_STICKY.
            sendBroadcast(new Intent(getPackageName() + ALARM_POSTFIX));
        } catch (Exception e) {
        }
        return START_STICKY;
    }
}
