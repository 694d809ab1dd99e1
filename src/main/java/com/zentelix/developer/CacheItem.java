package com.zentelix.developer;

/**
 * The audio cache's entry for one url: whether its file is downloaded, where it is, the download
 * or playback status and the saved progress.
 */
public class CacheItem {
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    boolean downloaded;
    Status status = Status.NONE;
    /**
     * Empty rather than null until a file is known.
     */
    String filePath = "";
    /**
     * Left at 0 on a new entry.
     */
    int progress;

    /**
     * A new entry that holds nothing.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
