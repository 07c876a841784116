/*
 * A lookup and update contract over cache items keyed by source URI. Each getter reads one field
 * of the item, and each setter writes one, adding the item first if it is absent. The listener
 * given to setListener hears each status that is set.
 */
package com.ellavo.topnadaderingnokia;

import com.ellavo.topnadaderingnokia.CacheItem.CacheState;

/**
 * The audio cache, keyed by source URI: AudioCacheMap holds it and AudioCacheService hands its
 * calls on to the map. The setters add an item for a URI the cache does not contain yet.
 */
public interface CacheLoader {

    CacheState getStatus(String from);

    String getPath(String from);

    String getDisplayName(String from);

    /** The local file a download of the URI goes to, inside getCacheDirectory(). */
    String makePath(String from);

    boolean contains(String from);

    /** True if the URI has a completed download (its item is playable). */
    boolean isInCache(String from);

    CacheItem getItem(String from);

    /** The directory downloads are kept in. */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    /**
     * Updates both the resume position and the state of the URI's item in one call.
     */
    void setPositionAndStatus(String from, int pos, CacheState status);

    void setPosition(String from, int pos);

    void setStatus(String from, CacheState status);

    void setPath(String from, String to);

    void setPlayable(String from, boolean playable);
}
