/*
 * A single-method callback that receives the outcome of a track info lookup.
 */
package com.quaravia.fm.radio.Guernsey;

/**
 * Receives the result of a track info lookup: the figures, or null or ShoutcastInfo.empty() when
 * there are none.
 */
public interface InfoCallback {
    void run(ShoutcastInfo info);
}
