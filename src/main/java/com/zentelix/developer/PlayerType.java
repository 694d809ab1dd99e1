package com.zentelix.developer;

/**
 * How the player gets a podcast or audio track: streamed from its url, or played from a download.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
