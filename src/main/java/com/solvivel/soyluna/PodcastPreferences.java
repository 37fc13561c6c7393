package com.solvivel.soyluna;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings, in the default shared preferences.
 */
public final class PodcastPreferences
{
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    /**
     * @return the PLAYER_TYPE setting (a PlayerType name), STREAM when unset or unknown
     */
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());

        // A stored name that matches no constant, for example after a rename, falls back to STREAM
        // where valueOf would throw.
        for (PlayerType type : PlayerType.values())
        {
            if (type.name().equals(name))
                return type;
        }

        return PlayerType.STREAM;
    }
}
