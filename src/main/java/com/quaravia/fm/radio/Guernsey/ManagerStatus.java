/*
 * Values group by operation: loading, expanding and saving each have an in-progress state, outcome
 * states and an error state.
 */
package com.quaravia.fm.radio.Guernsey;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * broadcasts, so they must not be renamed.
 */
public enum ManagerStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
