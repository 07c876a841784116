/*
 * Holds the seven values of a status page as immutable fields, with one shared instance standing
 * for no values so that callers can test it by identity.
 */
package com.ellavo.topnadaderingnokia;

/**
 * A live stream's values from its Shoutcast status page (7.html). The screens compare a result
 * with empty() by reference.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 while the stream is offline, anything else while it is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Parameters follow the page's order rather than the field order: current, status, peak, max,
     * unique, bitrate, song, so status is the second argument.
     */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no values". */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
