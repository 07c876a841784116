/*
 * The only constant, and the one PodcastPreferences.getPlayerType returns.
 */
package com.ellavo.topnadaderingnokia;

/** How the screens play their sounds: streamed by the playback service. */
public enum PlayerType {
    STREAM
}
