/*
 * A callback that receives an item's URI and its new cache status.
 */
package com.quaravia.fm.radio.Guernsey;

/**
 * Told when an item of an AudioCacheMap changes status.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
