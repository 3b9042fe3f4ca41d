/*
 * Started service that loops one raw audio resource, looked up by name at run time, and releases
 * the player when destroyed.
 */
package com.meltetor.dolly.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

// 房间背景音乐: 房间页可见时循环播放 res/raw/music; the app has no such file, so it plays nothing
public class MusicService extends Service {
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getIdentifier returns 0 when no raw resource of that name exists, and the lookup needs
        // no compile-time reference to it.
        int music = getResources().getIdentifier("music", "raw", getPackageName());
        // The player == null check makes repeated start commands keep the one player instead of
        // starting a second.
        if (player == null && music != 0) {
            player = MediaPlayer.create(this, music);
            // MediaPlayer.create returns null if the resource cannot be prepared.
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        }
        // With START_NOT_STICKY, the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping and then releasing frees the native player. Nulling it lets a later start
        // create a new one.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
