/*
 * Loads one saved audio cache map on the IntentService worker thread, one request at a time, and
 * hands it to AudioCacheService unless the service is being destroyed. Each handled request ends
 * with a local broadcast whose action suffix is the outcome. The broadcast carries the file name
 * and the caller's MERGE_AND_DELETE flag back, so the receiver can tell which request it answers.
 */
package com.zentelix.developer;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME into AudioCacheService's map of that name, and broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the file name and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.zentelix.developer.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, key);
            // Checked after the read, so a map read while the service was being destroyed is not
            // put into AudioCacheService.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(key, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.zentelix.developer.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zentelix.developer.extra.FILENAME", key);
        broadcast.putExtra("com.zentelix.developer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zentelix.developer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
