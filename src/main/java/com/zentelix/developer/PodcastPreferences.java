package com.zentelix.developer;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The chosen player type; STREAM when none was chosen.
     */
    public static PlayerType getPlayerType(Context context) {
        // The stored value is a PlayerType name written under PLAYER_TYPE in this private file.
        String name = context.getSharedPreferences("com.zentelix.developer.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
