package com.mivorio.dev540217.app691273;

import android.content.Context;

/**
 * The audio pages' playback settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * How the pages play their tracks: the app streams them, there is no other player type.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
