/*
 * Saves one of AudioCacheService's in-memory maps to the app's files on the IntentService worker
 * thread while running in the foreground. onStartCommand posts the notification before handing the
 * intent on, onHandleIntent writes the map and broadcasts the outcome as the action suffix, and
 * onDestroy sets cancelled so requests still queued report CANCELLED. AudioCacheUpdater reuses the
 * cancelled flag, the foreground setup and broadcast.
 */
package com.zentelix.developer;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes AudioCacheService's map FILENAME to the file of that name and
 * broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Not private so the AudioCacheUpdater subclass can check it; volatile because the worker
     * thread reads what onDestroy writes.
     */
    volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it shows its notification at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        // Called before super, so the service is in the foreground before the intent is queued for
        // the worker.
        startForeground(R.id.audio_cache_notification, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.zentelix.developer.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(key);
        // ERROR is the default, so a file name for which AudioCacheService gives no map reports
        // ERROR without writing anything.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, key);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.zentelix.developer.AudioCacheSaver.broadcast." + result);
        broadcast.putExtra("com.zentelix.developer.extra.FILENAME", key);
        broadcast(broadcast);
    }

    void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
