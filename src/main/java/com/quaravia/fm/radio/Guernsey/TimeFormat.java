/*
 * Formats a millisecond position as minutes and zero-padded seconds, using US formatting.
 */
package com.quaravia.fm.radio.Guernsey;

import java.util.Locale;

public class TimeFormat {
    /**
     * Minutes and seconds of a position in milliseconds: 65000 gives "1:05", an hour "60:00".
     */
    static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 65999 gives 65 seconds.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
