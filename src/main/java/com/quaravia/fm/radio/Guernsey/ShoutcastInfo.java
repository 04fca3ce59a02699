/*
 * Holds the figures for one stream as plain fields: status, listener counts, bitrate and title. A
 * single shared instance stands for no figures at all.
 */
package com.quaravia.fm.radio.Guernsey;

/**
 * The figures a Shoutcast server gives for its stream on /7.html.
 */
public class ShoutcastInfo {
    /**
     * Built with every count at zero. Both empty() and StreamInfoTask.readTags return it when a
     * file has no title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    /**
     * The one instance that stands for "no figures"; callers compare it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
