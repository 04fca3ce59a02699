/*
 * Looks up which PlayerType the audio screens use from the preferences file, with STREAM as the
 * fallback; valueOf throws for a stored name that isn't a constant.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.Context;

/**
 * Audio settings shared by the station screens, kept in the audio preferences file.
 */
public class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.quaravia.fm.radio.Guernsey.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
