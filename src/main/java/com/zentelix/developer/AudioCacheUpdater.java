package com.zentelix.developer;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not AudioCacheService's current one:
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, saves it and
 * broadcasts SAVED, CANCELLED or ERROR with the extras it was given. A foreground service, as the
 * saver is.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action does nothing and broadcasts nothing.
        if (!"com.zentelix.developer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.zentelix.developer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zentelix.developer.extra.KEY");
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                // The map held in memory is preferred so its other entries are written too; else
                // the file, else a new map when there is no file yet.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Path and flag are set before the status, so a status listener on the live map
                // fires once the entry is complete.
                map.setPath(key, intent.getStringExtra("com.zentelix.developer.extra.PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.zentelix.developer.AudioCacheUpdater.broadcast." + result);
        // All the request's extras are echoed, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME
        // back.
        broadcast.putExtras(intent.getExtras());
        broadcast(broadcast);
    }
}
