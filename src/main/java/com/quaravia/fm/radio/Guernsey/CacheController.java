package com.quaravia.fm.radio.Guernsey;

/**
 * The cache side a screen holds while bound. AudioCacheService implements it; the screens only keep
 * and clear the reference, so it declares nothing.
 */
public interface CacheController {
}
