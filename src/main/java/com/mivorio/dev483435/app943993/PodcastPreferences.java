/*
 * Reads the stored player type from private preferences and falls back to STREAM when nothing is
 * saved.
 */
package com.mivorio.dev483435.app943993;

import android.content.Context;

/**
 * The app's playback settings.
 */
final class PodcastPreferences
{
    private static final String PREFS = "com.mivorio.dev483435.app943993.PodcastPreferences";

    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
