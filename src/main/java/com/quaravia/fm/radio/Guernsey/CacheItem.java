/*
 * Holds the cached state of one item: its pin flag, download status, file name and byte size.
 */
package com.quaravia.fm.radio.Guernsey;

/**
 * One entry of an AudioCacheMap. fileName is the name of the item's file in the map's directory,
 * or "" before a file was allocated. pinned items are kept when the map evicts.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean pinned;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    public int size;

    public CacheItem() {
    }

    /**
     * Copies all four fields, so later assignments to the copy's fields leave other unchanged.
     */
    CacheItem(CacheItem other) {
        this.pinned = other.pinned;
        this.status = other.status;
        this.fileName = other.fileName;
        this.size = other.size;
    }

    /**
     * A new item each call, so callers may change it freely.
     */
    public static CacheItem empty() {
        // Each call gives status NONE, no file, size 0 and no pin.
        return new CacheItem();
    }
}
