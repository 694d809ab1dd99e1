package com.zentelix.developer;

import android.media.MediaPlayer;

/**
 * The media player of one track, and what it can do now: it seeks once it is prepared, unless it
 * plays a live stream.
 */
public class PlaybackControl {
    public enum PlayerCommand {
        SEEK_TO
    }

    final MediaPlayer player;
    private final boolean liveStream;
    /**
     * volatile so a change on another thread is seen by supportsCommand.
     */
    volatile boolean prepared;

    PlaybackControl(MediaPlayer player, boolean liveStream) {
        this.player = player;
        this.liveStream = liveStream;
    }

    public boolean supportsCommand(PlayerCommand command) {
        // The command is not looked at: every command gets the same answer.
        return prepared && !liveStream;
    }

    public void seekTo(int millis) {
        player.seekTo(millis);
    }
}
