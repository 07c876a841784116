/*
 * A mutable record of one URI's cache entry: its state, whether a finished download can be played,
 * the file path and the resume position. The cache stores these objects and updates their fields
 * in place.
 */
package com.ellavo.topnadaderingnokia;

/**
 * What the audio cache knows about one source URI (the key it is stored under in AudioCacheMap).
 */
public class CacheItem {

    /**
     * Download and playback state of a cached item. The names go out in the STATUS extra of
     * AudioCacheService's STATUS_CHANGE broadcast and into the cache file.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Starts at NONE, so a new or unknown item reports no activity.
     */
    public CacheState state = CacheState.NONE;

    /** True once a completed download for the URI is at path. */
    public boolean playable;

    /** The local file of the download; empty until one is made. */
    public String path = "";

    /** The position to resume playback from. */
    public int position;

    /** A new item that is in no cache: state NONE, not playable, no path. */
    public static CacheItem empty() {

        return new CacheItem();
    }
}
