/*
 * A single callback that the cache invokes with a URI and the state just set on its item.
 */
package com.ellavo.topnadaderingnokia;

/**
 * Told of each status set on an item of a CacheLoader.
 */
public interface CacheListener {

    void onStatusChanged(String from, CacheItem.CacheState status);
}
