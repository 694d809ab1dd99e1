package com.zentelix.developer;

/**
 * What a live stream's status page tells: current, peak, maximum and unique listeners, whether the
 * source is on air, the bitrate in kbps and the title now playing.
 */
public class StreamInfo {
    /**
     * A shared instance with all counts zero and an empty title. none() returns this same object
     * each time.
     */
    private static final StreamInfo NONE = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int listeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * The title is the rest of the status line and may itself contain commas.
     */
    private final String title;

    StreamInfo(int listeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title) {
        this.listeners = listeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The one value that stands for no stream information.
     */
    public static StreamInfo none() {
        return NONE;
    }

    public String getTitle() {
        return title;
    }
}
