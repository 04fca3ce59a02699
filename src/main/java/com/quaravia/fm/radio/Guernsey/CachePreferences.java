/*
 * Fixed cache switches read through static calls. Each one returns a constant, so branches that
 * callers take on them cannot change while the app runs.
 */
package com.quaravia.fm.radio.Guernsey;

/**
 * Cache settings. The app has no settings screen for them, so they are fixed: finished downloads
 * are kept (pinned), queued items are not fetched on their own, and downloads are allowed.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    public static boolean isKeepDownloadsEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
