/*
 * Reads the player type stored under "PlayerType" in the default shared preferences, STREAM when
 * unset; a stored name that matches no constant makes valueOf throw.
 */
package com.torlelor.cymbalsounds;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
