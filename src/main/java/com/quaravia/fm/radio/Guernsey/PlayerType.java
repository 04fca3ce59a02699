/*
 * STREAM is the only value, so any switch over this type has a single case.
 */
package com.quaravia.fm.radio.Guernsey;

/**
 * How the audio screens play their items.
 */
public enum PlayerType {
    STREAM
}
