/*
 * A single static lookup; the context argument is never read, and the result is always STREAM.
 */
package com.ellavo.topnadaderingnokia;

import android.content.Context;

/** The player preferences that the screens read when they start. */
public class PodcastPreferences {

    /** The app has one player type: its sounds are played by the playback service. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
