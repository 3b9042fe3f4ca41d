/*
 * Downloads configuration files over HTTP into the app's internal files directory and schedules
 * the broadcast that triggers those downloads. initLooopConfig registers the shared UpdateReceiver
 * for the package-scoped update action and sets an inexact repeating alarm that fires it every
 * FETCH_INTERVAL; the receiver then calls updateConfig once per file. A successful download writes
 * a next-fetch time to preferences, which the receiver checks to skip early alarms. Network, HTTP
 * and file errors are caught and dropped without logging.
 */
package com.daltedex.telecom.looop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.utils.PrefUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateConfig {
    private static final String TAG = "UpdateConfig";
    /**
     * One static receiver instance, registered at runtime with the given context.
     */
    private static UpdateReceiver mUpdateReceiver = new UpdateReceiver();
    /**
     * Read by UpdateReceiver; the value 1 turns on the host-list download.
     */
    public static final int ENABLE_UPDATE_LOOOP_HOSTLIST = 1;
    /**
     * File names under getFilesDir() where the matching downloads are written.
     */
    public static final String LOOOP_DMOAIN = "httplist.pb.data";
    public static final String LOOOP_HOSTLIST_PUSH = "hostlist.pb.data.push";
    public static final String SDK_SOUND_CONFIG = "sdk_sound_config.json";

    public static void initLooopConfig(Context context) {
        startLooopUpdateReceiver(context);
    }

    private static void startLooopUpdateReceiver(Context context) {
        try {
            // The filter action and the alarm intent use the same package name plus suffix string,
            // so the alarm reaches this receiver.
            IntentFilter filter = new IntentFilter(WalkieTalkie.getContext().getPackageName() + UpdateReceiver.ACTION_UPDATE_LOOOP_CONFIG);
            context.registerReceiver(mUpdateReceiver, filter);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(WalkieTalkie.getContext().getPackageName() + UpdateReceiver.ACTION_UPDATE_LOOOP_CONFIG);
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call,
            // so a repeated init replaces the alarm instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // A trigger time of 0 is already past, so the first broadcast fires at once; RTC does
            // not wake a sleeping device.
            am.setInexactRepeating(AlarmManager.RTC, 0, UpdateReceiver.FETCH_INTERVAL, pendingIntent);
        } catch (Exception e) {

        }
    }

    /**
     * A blocking GET whose body is written to the named file; UpdateReceiver calls it from an
     * AsyncTask.
     */
    public static void updateConfig(String url, String filename) {
        InputStream is = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet proxyRequest = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(proxyRequest);
            // On a null response or any status other than 200, nothing is written and no
            // next-fetch time is set, so the next alarm tries again.
            if(httpResponse == null || httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
            }else{
                is = httpResponse.getEntity().getContent();
                parseConfig(is, filename);

                // Next fetch is now plus half of six hours, which is three hours. Any one
                // successful file sets it, and that delays the check for all three.
                PrefUtil.setKey("LOOOP_NEXT_FETCH_CONFIG_TIME", System.currentTimeMillis() + UpdateReceiver.FETCH_INTERVAL / 2);
            }
        } catch (ClientProtocolException e) {
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }

    }

    private static void parseConfig(InputStream content, String filename) {
        try {
            File file = WalkieTalkie.getContext().getFilesDir();
            // The path is the files directory + "/" + filename, and an existing file is
            // overwritten.
            String receive_receiver_config = file.getAbsolutePath() +"/"+ filename;
            OutputStream os =new FileOutputStream(receive_receiver_config);
            byte[] buf = new byte[4096];
            int length;
            int total_len = 0;
            // The loop stops when read returns -1 at end of stream (or 0).
            while ((length = content.read(buf)) > 0) {
                total_len += length;
                os.write(buf, 0, length);
            }
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
    }
}
