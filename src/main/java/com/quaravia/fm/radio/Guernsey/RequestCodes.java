/*
 * The counter starts at the low 20 bits of the clock, from 0 to 1048575, so the first code depends
 * on launch time. incrementAndGet keeps concurrent callers distinct.
 */
package com.quaravia.fm.radio.Guernsey;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so that two intents that
 * differ only in their extras never share a PendingIntent.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    static int next() {
        return lastCode.incrementAndGet();
    }
}
