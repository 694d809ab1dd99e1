package com.zentelix.developer;

/**
 * A store of cached audio files, keyed by their urls.
 */
public interface CacheStore {
    /**
     * Told each time an entry's status changes.
     */
    interface StatusListener {
        /**
         * key is the entry's url.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
